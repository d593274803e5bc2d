/*
 * Snapshot of a pushed mail for its notification. The constructor copies the account's email, uuid
 * and number, the folder path, and the mail's sender, subject and preview into final fields, and
 * it keeps the mail itself. The copied values are fixed from then on, so later changes to the
 * account do not reach this object.
 */
package net.cynefen.ares.mail.notification;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailBean;

/**
 * A newly pushed mail as the notification shows it. The push receiver builds it from the mail
 * that MailManager.insertPushMail stored and hands it to
 * MailNotificationManager.notifyReceivePushMailInfo.
 */
public class PushMailInfo {

    private final String mBelongAccountEmail;
    private final String mBelongAccountUuid;
    private final String mBelongFolder;
    /**
     * Example: account number 2 gives MAIL_NOTIFICATION_ID + 2, so each account has a notification
     * of its own.
     */
    private final int mNotifyId;
    private final String mSenderEmail;
    private final String mSubject;
    private final String mContent;
    private final Mail mMail;

    /**
     * @param account the account the mail was pushed to
     * @param belongFolder the path of the folder the mail is stored in, such as "INBOX"
     * @param mail the stored mail
     */
    public PushMailInfo(Account account, String belongFolder, Mail mail) {
        mBelongAccountEmail = account.getEmail();
        mBelongAccountUuid = account.getUuid();
        mBelongFolder = belongFolder;
        // the same id as MailNotificationManager.createNotificationId(account), so that reset()
        // clears this account's group
        mNotifyId = MailNotificationManager.MAIL_NOTIFICATION_ID + account.getAccountNumber();
        // The whole From list goes into one string, so several senders are kept.
        mSenderEmail = MailBean.generateAddressString(mail.getFrom());
        mSubject = mail.getSubject();
        mContent = mail.getPreview();
        mMail = mail;
    }

    public String getBelongAccountEmail() {
        return mBelongAccountEmail;
    }

    public String getBelongAccountUuid() {
        return mBelongAccountUuid;
    }

    public String getBelongFolder() {
        return mBelongFolder;
    }

    /**
     * Mails of one account share this id, and so one notification.
     */
    public int getNotifyId() {
        return mNotifyId;
    }

    /**
     * The senders in the form MailBean.parseAddressString reads.
     */
    public String getSenderEmail() {
        return mSenderEmail;
    }

    public String getSubject() {
        return mSubject;
    }

    /**
     * The start of the body.
     */
    public String getContent() {
        return mContent;
    }

    public Mail getMail() {
        return mMail;
    }
}
