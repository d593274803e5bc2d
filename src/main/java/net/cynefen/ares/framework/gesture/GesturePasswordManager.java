/*
 * Locks screens that implement ISecurityGesture behind a stored gesture password. startWatch hooks
 * into the application. On each resume it records the current activity, and for ISecurityGesture
 * activities it opens the check screen when a password is stored but the unlock flag is off. When
 * the whole app goes to the background, or the screen turns off, that flag is cleared, so the next
 * such resume asks again. The password, unlock flag and check count all live in GlobalPreferences
 * and are read afresh on every call, not held in this object.
 */
package net.cynefen.ares.framework.gesture;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.listener.ISecurityGesture;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.util.SystemTool;

public class GesturePasswordManager {

    /**
     * Set by startWatch; the stop callback passes it to the background test.
     */
    private Application mApplication;
    /**
     * Last activity to reach onResume, used as the starting point for the check screen; it stays
     * null until the first resume after startWatch.
     */
    private Activity mCurActivity;

    static GesturePasswordManager instance;
    /**
     * Creates the instance on first call, checking again inside the class lock so two threads that
     * both saw null still create only one.
     */
    public static GesturePasswordManager getInstance(){
        if(instance == null){
            synchronized (GesturePasswordManager.class){
                if(instance == null){
                    instance = new GesturePasswordManager();
                }
            }
        }
        return instance;
    }

    private GesturePasswordManager(){}

    /**
     * Must be called once with the application before activities resume, or no resume or stop is
     * observed. The screen-off receiver is registered first, then the lifecycle callbacks.
     */
    public void startWatch(Application app){
        mApplication = app;

        registerBroadcastReceivers(mApplication);

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurActivity = activity;
                if(activity instanceof ISecurityGesture){
                    // Both checks are needed: with no stored password there is nothing to verify,
                    // and once unlocked the check screen is not shown again until the flag is
                    // cleared.
                    if(!StringUtils.isEmpty(GlobalPreferences.getGesturePassword()) && !isGesturePasswordUnlock()){
                        showGesturePasswordActivity();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            // Checked on stop rather than pause: moving between the app's own activities resumes
            // the next one before the old one stops, so the background test only passes once no
            // activity of the app is left in front.
            @Override
            public void onActivityStopped(Activity activity) {
                //判断是否在后台
                if(SystemTool.isAppIsInBackground(mApplication)){
                    //在后台 判断密码是否开启
                    if(isGesture()){
                        //已开启，重置已解锁状态 -》false
                        setGesturePasswordUnlock(false);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * 显示手势密码页面
     */
    private void showGesturePasswordActivity(){
        // Delegates the launch to BaseActionManager, starting from the last resumed activity.
        BaseActionManager.getInstance().actionGesturePasswordCheckActivity(mCurActivity);
    }

    /**
     * 保存手势密码
     * @param password
     */
    public void saveGesturePassword(String password){
        GlobalPreferences.setGesturePassword(password);
    }

    /**
     * 是否开启手势密码。
     * @return
     */
    public boolean isGesture(){
        // The feature counts as on whenever StringUtils.isEmpty reports the stored password as not
        // empty; there is no separate on/off setting.
        return !StringUtils.isEmpty(GlobalPreferences.getGesturePassword());
    }

    /**
     * 验证手势密码是输入正确
     * @param password
     * @return
     */
    public boolean verifyGesturePassword(String password){
       // Exact, case-sensitive String.equals against the stored value.
       return GlobalPreferences.getGesturePassword().equals(password);
    }

    /**
     * 手势密码是否已验证,true表示不需要在输入手势密码
     */
    public boolean isGesturePasswordUnlock(){
        return GlobalPreferences.isGestureUnlock();
    }

    /**
     * 设置手势密码的验证状态
     * @param unlock
     */
    public void setGesturePasswordUnlock(boolean unlock){
        GlobalPreferences.setGestureUnlock(unlock);
    }

    /**
     * 验证手势密码次数
     * @return
     */
    public int getmCheckedGesturePasswordCount(){
        // Only reads and writes the stored count; nothing here increments or resets it, so callers
        // own its value and range.
        return GlobalPreferences.getCheckedGesturePasswordCount();
    }

    public void setmCheckedGesturePasswordCount(int count){
        GlobalPreferences.setCheckedGesturePasswordCount(count);
    }

    /**
     * Registers at most one receiver, because repeat calls find mGesturePasswordReceiver already
     * set. The parameter shadows the field of the same name.
     */
    private void registerBroadcastReceivers(Context mApplication) {
        if(mGesturePasswordReceiver == null){
            mGesturePasswordReceiver = new GesturePasswordReceiver();
            // Only ACTION_SCREEN_OFF is matched, so onReceive sees no other broadcast; this action
            // reaches receivers registered at runtime, as here.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            mApplication.registerReceiver(mGesturePasswordReceiver, intentFilter);
        }
    }

    private GesturePasswordReceiver mGesturePasswordReceiver;
    private class GesturePasswordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Turning the screen off relocks just like going to the background, even while the app
            // stays in front.
            if(Intent.ACTION_SCREEN_OFF.equals(action)){
                if(isGesture()){
                    setGesturePasswordUnlock(false);
                }
            }
        }

    }
}
