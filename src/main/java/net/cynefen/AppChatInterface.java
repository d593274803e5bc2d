/*
 * Implements the chat module's ChatInterface on the app side. Contact, forwarding and web page
 * requests go straight to AppHelper with the stored context. A pushed mail is first stored through
 * MailManager and then announced by MailNotificationManager for the account that its body names.
 */
package net.cynefen;

import android.content.Context;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatInterface;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.framework.MailChatException;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.notification.MailNotificationManager;
import net.cynefen.ares.mail.notification.PushMailInfo;

import org.json.JSONObject;

/**
 * The chat's way back into the app, which ChatManager hands on to: a mail pushed over the chat's
 * connection goes into the mail store and its notification. Showing a contact, forwarding a message
 * and the web page open AppHelper's screens.
 */
public class AppChatInterface implements ChatInterface {

    /**
     * Whatever context the constructor got; MailChatApplication passes the application itself, so
     * the AppHelper calls start their screens from a non-Activity context.
     */
    private final Context mContext;

    public AppChatInterface(Context context) {
        mContext = context;
    }

    @Override
    public void showContactInfoActivity(String emailAdd) {
        AppHelper.actionContactInfoActivity(mContext, emailAdd);
    }

    @Override
    public void forwardMessage(ChatMessage chatMessage) {
        AppHelper.actionFowordMsg(mContext, chatMessage);
    }

    @Override
    public void newMailArrived(JSONObject object) {
        try {
            // The mail is inserted first, so the PushMailInfo built below carries the stored Mail
            // object.
            Mail mail = MailManager.getInstance(mContext).insertPushMail(object);
            // getJSONObject throws when "b" is missing, which ends in the catch below; optString
            // yields "" for an absent "u" or "d", and the account lookup then gets an empty
            // address.
            JSONObject body = object.getJSONObject("b");
            MailNotificationManager.getInstance(mContext).notifyReceivePushMailInfo(new PushMailInfo(
                    AccountManager.getInstance(mContext).getAccountByEmail(body.optString("u")), body.optString("d"), mail));
        } catch (Exception e) {
            // Any failure of parsing, storing or notifying drops this push after logging; nothing
            // here retries it.
            MLog.e("AppChatInterface", "pushed mail not taken", e);
        }
    }

    @Override
    public void showWebViewActivity(String url) {
        AppHelper.actionWebViewFragment(mContext, url);
    }
}
