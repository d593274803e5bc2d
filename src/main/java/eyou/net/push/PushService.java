/*
 * A started service that is the target of the retry alarm. For the USE_UPDATE_PUSH_CLIENT action
 * it runs PushHelper.addAppPush again; other actions are only logged.
 */
package eyou.net.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.cynefen.ares.framework.log.MLog;

public class PushService extends Service {
	private static String TAG = "PushService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is possible when the system restarts the service; it is skipped.
		if (intent != null) {
			String action = intent.getAction();
			MLog.d(TAG, ">>>PushService=action>" + action);
			if (PushManager.USE_UPDATE_PUSH_CLIENT.equals(action)) {
				PushHelper.addAppPush();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
