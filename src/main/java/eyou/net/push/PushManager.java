/*
 * A singleton that registers this device for push and binds its token to the default account on
 * the push server. getInstance creates the one instance and stores it as the BasePushManager, so
 * PushHelper can reach it. registerPush picks the HW or the Mi path through RomTools. addPush
 * sends the bind request through PushProtocol. On failure it sets an alarm that starts PushService
 * five seconds later, and PushService calls PushHelper.addAppPush, which retries. The remaining
 * methods pass their arguments straight to PushProtocol.
 */
package eyou.net.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.cynefen.mpush.MIPushManager;
import com.huawei.android.hms.agent.EMPushManager;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;

import eyou.net.push.http.PushProtocol;

import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;

public class PushManager extends BasePushManager {
	private static String TAG = "PushManager----";
	/**
	 * Intent action carried by the retry alarm; PushService acts only on this action.
	 */
	public static final String USE_UPDATE_PUSH_CLIENT = "cn.mailchat.ACTION.USE_UPDATE_PUSH_CLIENT";
	/**
	 * Request code for the retry PendingIntent. Because of FLAG_UPDATE_CURRENT and
	 * AlarmManager.set, a new failure replaces a pending retry rather than adding a second one.
	 */
	public static final int USE_UPDATE_PUSH_CLIENT_CODE = 6;

	private static PushManager instance;

	public static void init(Context context) {
		getInstance(context);
	}

	/**
	 * Creates the instance lazily under the class lock. The context passed on the first call is
	 * kept for the life of the process, and later contexts are ignored.
	 */
	public static synchronized PushManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushManager(context);
			BasePushManager.setInstance(instance);
		}
		return instance;
	}

	private Context mContext;

	public PushManager(Context context) {
		mContext = context;
		if (RomTools.isEmui()) {
			EMPushManager.getInstance(context);
		}
	}

	/**
	 * Calls through the static instance rather than this, so getInstance must have run first; on a
	 * ROM that is neither kind it does nothing.
	 */
	public void registerPush() {
		if(RomTools.isEmui()){
			instance.registerHWPush();
		}else if(RomTools.isMiui()){
			instance.registerMiPush();
		}
	}

	/**
	 * Stores the push type as Mi before asking for an id. If an id is readable right after
	 * registerPush, it is saved as the push token and bound; otherwise nothing is bound here.
	 */
	public void registerMiPush(){
		GlobalPreferences.setPushType(PushHelper.PUSH_TYPE_MI);
		MIPushManager.getInstance(mContext).registerPush();
		String regId = MIPushManager.getInstance(mContext).getRegId();
		if (StringUtils.isNotBlank(regId)) {
			GlobalPreferences.setPushToken(regId);
			addPush(regId);
		}
	}

	/**
	 * Takes the class name of the top activity of the running task and creates an instance of it
	 * by reflection to pass to EM registration. The push type is stored only if that succeeds; any
	 * exception is printed and swallowed.
	 */
	public void registerHWPush(){
		ActivityManager.RunningTaskInfo runningTaskInfo = null;
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		runningTaskInfo = list.get(0);
		ComponentName componentName = runningTaskInfo.topActivity;

		String runningActivity = componentName.getClassName();

		Class runningAtyClazz;
		try {
			runningAtyClazz = Class.forName(runningActivity);
			Activity a = (Activity) runningAtyClazz.newInstance();

			EMPushManager.getInstance(mContext).registerPush(a);
			GlobalPreferences.setPushType(PushHelper.PUSH_TYPE_HUAWEI);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the bind request only when the default account has an email and new-mail notification
	 * turned on; otherwise nothing is sent. Success is only logged.
	 */
	public void addPush(final String userPushToken) {
		final Account mAccount = AccountManager.getInstance(mContext).getDefaultAccount();
		if (mAccount.getEmail() != null && mAccount.isReceiveNewNotify()) {
			Log.v(TAG, "bind device start for " + mAccount.getEmail());
			PushProtocol.getInstance(mContext).addPush(mAccount.getEmail(), userPushToken, new StringCallback() {
				@Override
				public void onError(Call call, Exception e, int i) {
					Log.e(TAG, "bind device failed for " + mAccount.getEmail() + " ===== " + e);
					// Retry: starts PushService with USE_UPDATE_PUSH_CLIENT after 5 seconds, using
					// request code 6.
					alarmTask(USE_UPDATE_PUSH_CLIENT, 5, PushService.class, USE_UPDATE_PUSH_CLIENT_CODE);
				}

				@Override
				public void onResponse(String str, int i) {
					Log.v(TAG, "bind device success for " + mAccount.getEmail() + " ==== " + str);
				}
			});
		}
	}

	/**
	 * Unbinds the given address. The result is only logged and a failure is not retried.
	 */
	public void deletePush(final String emailAdds) {
		PushProtocol.getInstance(mContext).deletePush( emailAdds, new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int i) {
				Log.v(TAG, "delect device failed for " +emailAdds + " ==== " + e);
			}

			@Override
			public void onResponse(String str, int i) {
				Log.v(TAG, "delect device success for " + emailAdds + " ==== " + str);
			}
		});
	}

	/**
	 * 设置单个邮局推送设置
     */
	public void setPushConfig(String emailAdds, String type, String pushToken, boolean disabledWhenPcOnline, boolean detail, boolean chat, boolean email, boolean importance,
							  Callback callback) {
		PushProtocol.getInstance(mContext).setPushConfig(emailAdds, type, pushToken, disabledWhenPcOnline, detail, chat, email, importance, callback);
	}

	/**
	 * 多个邮局推送设置
	 */
	public void setEmailMultiplePush(String emailAdds, Map<String, String> tokenJson, boolean disabledWhenPcOnline, boolean detail, boolean chat, boolean email,
							   Callback callback) {
		PushProtocol.getInstance(mContext).setEmailMultiplePush(emailAdds, tokenJson, disabledWhenPcOnline, detail, chat, email, callback);
	}

	/**
	 * 获取推送配置信息
     */
	public void getPushConfig(String type, String pushToken, Callback callback) {
		PushProtocol.getInstance(mContext).getPushConfig(type, pushToken, callback);
	}

	/**
	 * 清除旧服务器指定的旧的推送
     */
	public void clearOldPush(String type, String to, StringCallback callback) {
		PushProtocol.getInstance(mContext).clearOldPush(type, to, callback);
	}

	/**
	 * Schedules a one-shot start of service cls with the given action after delayTime seconds. It
	 * uses the elapsed-realtime clock, so wall-clock changes do not move it, and the device wakes
	 * for it. For example, delayTime 5 gives a trigger time of now plus 5000 ms.
	 */
	private void alarmTask(String action, long delayTime, Class<? extends Service> cls, int code) {
		Intent it = new Intent(mContext, cls);
		it.setAction(action);
		Context context = mContext;
		context.getApplicationContext();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, code, it, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime() + delayTime * 1000L;
		SystemClock.elapsedRealtime();
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
	}
}
