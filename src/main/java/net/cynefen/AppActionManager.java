/*
 * Implements BaseActionManager's navigation calls by passing each one on to the app's own
 * activities, with little logic of its own. createChatting is the only asynchronous one: it builds
 * a ChatAccount for the named account and asks ChatHelper to create the conversation. It relays
 * start, success and failure to the optional callback and opens the chat screen on success. The
 * other methods either start an activity or return an Intent for the caller to use.
 */
package net.cynefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.listener.ClientCallBack;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ares.mail.ui.activity.ServerSettingActivity;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.DisplayFragmentEnum;
import net.cynefen.ui.activity.GesturePasswordCheckActivity;
import net.cynefen.ui.activity.MainActivity;
import net.cynefen.ui.fragment.WebViewFragment;

/**
 * The app's screens for the parts that reach them through BaseActionManager (mail, chat,
 * contacts, the gesture lock); the application registers it at the start.
 */
public class AppActionManager extends BaseActionManager {

    /** Opens the chat with the receivers (a group chat for several) for the account of this uuid. */
    @Override
    public void createChatting(final Activity activity, final String enodebname, String[] receiver,
                               final ClientCallBack callBack) {
        // Looks up the account by enodebname and wraps it, with the activity as context, for the
        // chat layer.
        ChatAccount chatAccount = new ChatAccount(activity, AccountManager.getInstance(activity).getAccount(enodebname));
        ChatHelper.createChatting(chatAccount, ChatController.getInstance(activity), receiver, new CreateChattingCallback() {
            @Override
            public void createChattingStart() {
                // The callback is optional; every relay checks it for null.
                if (callBack != null) {
                    callBack.onStart();
                }
            }

            @Override
            public void createChattingSuccess(final Conversation conversation) {
                // Posted to the UI thread, where activities must be started, whatever thread the
                // callback arrives on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatHelper.actionChatingActivity(activity, conversation, enodebname);
                    }
                });
                // Runs right after posting, so onSuccess can come before the chat screen is open.
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void createChattingFailed() {
                if (callBack != null) {
                    callBack.onFailed();
                }
            }
        });
    }

    @Override
    public void actionLoginActivity(Context context, String loginLabel) {
        LoginHelper.actionLogin(context, loginLabel, true);
    }

    @Override
    public void actionMain(Context context, int tagIndex) {
        MainActivity.actionMain(context, tagIndex);
    }

    @Override
    public void actionMainByPrompt(Context context, boolean isDmin) {
        // Hands the boolean on unchanged to MainActivity's other actionMain overload.
        MainActivity.actionMain(context, isDmin);
    }

    @Override
    public void actionMailTo(Activity acivity, String[] recipients, String[] ccs, String[] bccs, String[] atts,
                             String subject, String body, String signName, String[] extraReceiver) {
        // Starts the compose screen for a normal mail, with the recipients, copies, subject, body,
        // extra receivers and attachments as given.
        MailComposeActivity.actionStart(acivity, -1L, Mail.Type.NORMAL, recipients, ccs, bccs, subject, body,
                extraReceiver, atts, -1L, null);
    }

    @Override
    public Intent actionNotifyMainForIntent(Context context, String from, char tabType) {
        // Same as the four-argument form, with no folder path.
        return MainActivity.createIntent(context, from, tabType, null);
    }

    /** from is the account's uuid; uuid, when given, the path of its folder to open. */
    @Override
    public Intent actionNotifyMainForIntent(Context context, String from, char tabType, String uuid) {
        return MainActivity.createIntent(context, from, tabType, uuid);
    }

    @Override
    public void actionGesturePasswordCheckActivity(Context context) {
        // Always opens the gesture screen in check mode.
        GesturePasswordCheckActivity.actionGesturePasswordCheckActivity(context,
                GesturePasswordCheckActivity.ACTION_CHECK_GESTURE_PASSWORD);
    }

    @Override
    public void actionForwardActivity(Context context) {
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.FORWARD);
    }

    /** The server settings of the account whose uuid is the tag, which report back on success. */
    @Override
    public void showSimpleBackForResult(Activity activity, int requestCode, String tag) {
        ServerSettingActivity.showSimpleBackForResult(activity, requestCode, tag, true);
    }

    /** The web page of the account's mail server. */
    @Override
    public Intent actionNotifyToWebViewActivityForIntent(Context context, String account, String password) {
        Bundle args = new Bundle();
        // Finds the account by its address and passes its server URL to the web view under
        // WebViewFragment.URL.
        args.putString(WebViewFragment.URL, AccountManager.getInstance(context).getAccountByEmail(account).getmServerUrl());
        return DispalyFragmentActivity.intent(context, DisplayFragmentEnum.WEBVIEW, args);
    }
}
