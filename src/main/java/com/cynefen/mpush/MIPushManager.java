/*
 * Wraps the Xiaomi MiPushClient so the app reaches push registration, alias, account and topic
 * calls through one shared object bound to a context. getInstance creates that object on first
 * call, and the constructor immediately sets the local notification type. registerPush runs only
 * when shouldInit finds the current pid listed under the package's own process name, so other
 * processes of the app skip registration. The remaining methods pass their arguments straight to
 * MiPushClient with the stored context.
 */
package com.cynefen.mpush;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MIPushManager {
    private Context mContext;
    private static MIPushManager instance;
    // 小米的APP_ID
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    // 小米的APP_KEY
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    public static final String TAG = "MUI_PUSH";

    /**
     * Once instance exists, the context given on later calls is ignored and the first one stays in
     * use.
     */
    public static MIPushManager getInstance(Context mContext) {
        if (instance == null) {
            instance = new MIPushManager(mContext);
        }
        return instance;
    }

    public MIPushManager(Context context) {
        this.mContext = context;
        setLocalNotificationType();
    }

    public void registerPush() {
        // 只在主进程中注册push服务
        if (shouldInit()) {
            // Exceptions from registration are printed and swallowed, so callers get no signal
            // that it failed.
            try {
                MiPushClient.registerPush(mContext, APP_ID, APP_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 注销推送
     */
    public void unregisterPush() {
        MiPushClient.unregisterPush(mContext);
    }

    /**
     * 设置别名
     */
    public void setAlias(String alias, String category) {
        MiPushClient.setAlias(mContext, alias, category);
    }

    /**
     * 取消别名
     */
    public void unsetAlias(String alias, String category) {
        MiPushClient.unsetAlias(mContext, alias, category);
    }

    /**
     * 设置用户账户
     */
    public void setUserAccount(String userAccount, String category) {
        MiPushClient.setUserAccount(mContext, userAccount, category);
    }

    /**
     * 取消用户账户
     */
    public void unsetUserAccount(String userAccount, String category) {
        MiPushClient.unsetUserAccount(mContext, userAccount, category);
    }

    /**
     * 关注主题
     */
    public void subscribe(String topic, String category) {
        MiPushClient.subscribe(mContext, topic, category);
    }

    /**
     * 取消关注主题
     */
    public void unsubscribe(String topic, String category) {
        MiPushClient.unsubscribe(mContext, topic, category);
    }

    /**
     * 设置本地通知栏类型
     */
    public void setLocalNotificationType() {
        MiPushClient.setLocalNotificationType(mContext, -1);
    }

    /**
     * 获取所有已关注的主题
     */
    public List<String> getAllTopic() {
        return MiPushClient.getAllTopic(mContext);
    }

    /**
     * 获取regId
     */
    public String getRegId() {
        return MiPushClient.getRegId(mContext);
    }

    /**
     * 判断是否为当前进程
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = mContext.getPackageName();
        int myPid = Process.myPid();
        // Scans running processes for an entry whose pid matches this one; if none matches, the
        // result is false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // Both checks must hold: in package "com.app", a process named "com.app:push" fails
            // the name comparison and is not treated as main.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

}
