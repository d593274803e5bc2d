/*
 * Static entry points that create or look up mail accounts and open screens. The contact screen is
 * opened with an explicit Intent; the forward and web view screens go through
 * DispalyFragmentActivity.showSimpleBack with a Bundle. Chat messages travel serialized in that
 * Bundle. For attachment forwarding, the mail objects are placed in MailAttachmentForwardHelper's
 * static slot instead, and only the forward type goes in the Bundle.
 */
package net.cynefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.DisplayFragmentEnum;
import net.cynefen.ui.fragment.ForwardFragment;
import net.cynefen.ui.fragment.WebViewFragment;

public class AppHelper {

    /**
     * 创建新账户
     * @param context
     * @param email
     * @param nickName
     * @param authCode
     */
    public static Account createNewAccount(Context context, String email, String nickName, String authCode){
        AccountManager accountManager = AccountManager.getInstance(context);
        Account account = new Account(context, email);
        // The authorization code is stored as the account's password.
        account.setPassword(authCode);
        account.setNickName(nickName);
        accountManager.addAccount(account);

        return  account;
    }


    /**
     * 是否有邮箱账户
     */
    public static Account isHaveDefalutAccount(Context context){
        Account account = AccountManager.getInstance(context).getDefaultAccount();

        // A hidden default account is treated the same as having no account, so callers get null
        // in both cases.
        if ((account == null || account.isHideAccount())) {
            return null;

        }

        return account;
    }


    public static void actionContactInfoActivity(Context context, String email){
        Intent i = new Intent(context, ContactInfoActivity.class);
        i.putExtra("contact_email", email);
        // FLAG_ACTIVITY_NEW_TASK allows this to be started from a non-Activity context such as the
        // application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * 消息转发
     * @param context
     * @param chatMessage
     */
    public static void actionFowordMsg(Context context, ChatMessage chatMessage){
        Bundle bundle = new Bundle();
        bundle.putSerializable("forward_type", ForwardFragment.ForwardType.Chat_Message);
        bundle.putSerializable("forward_chat_message", chatMessage);
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.FORWARD, bundle);
    }


    public static void actionForwardAttachment(Context context, MailAccount mailAccount, MailFolder mailFolder, Mail mail, MailAttachment mailAttachment) {
        MailAttachmentForwardHelper.MailAttachmentForwardArg mailAttachmentForwardArg = new MailAttachmentForwardHelper.MailAttachmentForwardArg();
        mailAttachmentForwardArg.mailAccount = mailAccount;
        mailAttachmentForwardArg.mailFolder = mailFolder;
        mailAttachmentForwardArg.mail = mail;
        mailAttachmentForwardArg.mailAttachment = mailAttachment;
        // The arguments must be stored before showSimpleBack opens the forward screen. A later
        // call overwrites them, because there is only one static slot.
        MailAttachmentForwardHelper.setForwardArg(mailAttachmentForwardArg);

        Bundle bundle = new Bundle();
        bundle.putSerializable("forward_type", ForwardFragment.ForwardType.Mail_Attachment);
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.FORWARD, bundle);
    }


    public static void actionWebViewFragment(Context context, String url){
        Bundle bundle = new Bundle();
        bundle.putString(WebViewFragment.URL, url);
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.WEBVIEW, bundle);
    }

}
