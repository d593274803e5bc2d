/*
 * Defines the navigation and action entry points that the framework calls without knowing the
 * concrete screens, and holds them behind one process-wide static instance. An implementation must
 * be registered with setInstance before getInstance is used; until then getInstance returns null.
 * Each abstract method either starts a screen itself or, for the ForIntent variants, returns an
 * Intent for the caller to launch.
 */
package net.cynefen.ares.framework.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.cynefen.ares.framework.listener.ClientCallBack;

public abstract class BaseActionManager {
    public static final int SEND_MAIL_REQUEST_CODE = 64328;
    /**
     * The registered implementation. It stays null until setInstance is called, and both static
     * accessors lock on the class while they read or write it.
     */
    protected static BaseActionManager mBaseActionManager = null;

    public synchronized static BaseActionManager getInstance() {
        return mBaseActionManager;
    }

    /**
     * Replaces any earlier instance and returns the one just stored, so the call can be chained.
     */
    public synchronized static BaseActionManager setInstance(BaseActionManager actionManager) {
        return mBaseActionManager = actionManager;
    }

    //IM
    abstract public void createChatting(Activity activity, final String enodebname, final String[] receiver,
                                        final ClientCallBack callBack);

    //Account login
    abstract public void actionLoginActivity(final Context context, String loginLabel);

    //Main
    abstract public void actionMain(final Context context, int tagIndex);

    //Main by prompt
    abstract public void actionMainByPrompt(final Context context, boolean isDmin);

    //WriteMail
    abstract public void actionMailTo(Activity acivity, String[] recipients, String[] ccs, String[] bccs,
                                      String[] atts, String subject, String body, String signName, String[] extraReceiver);

    //路由MainActivity界面
    abstract public Intent actionNotifyMainForIntent(Context context, String from, char tabType);

    abstract public Intent actionNotifyMainForIntent(Context context, String from, char tabType, String uuid);

    //手势密码界面
    abstract public void actionGesturePasswordCheckActivity(final Context context);

    /**
     * 转发中
     */
    abstract public void actionForwardActivity(final Context context);

    /**
     * 显示简单带有返回按钮的Activity
     */
    abstract public void showSimpleBackForResult(Activity activity, int requestCode, String tag);

    /**
     * 跳转到 WebView 页面
     */
    abstract public Intent actionNotifyToWebViewActivityForIntent(Context context, String account, String password);
}
