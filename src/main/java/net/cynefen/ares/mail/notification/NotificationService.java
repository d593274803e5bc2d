/*
 * Handles the delete intent of a mail notification. getCleanIntent builds a service PendingIntent
 * carrying the account uuid, and onHandleIntent looks the account up and resets its collected
 * mails and notification through MailNotificationManager.
 */
package net.cynefen.ares.mail.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;

public class NotificationService extends IntentService {

    public static PendingIntent getCleanIntent(Context context, String accountUuid, int notifyId) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        intent.setAction(MAIL_CLEAN_ACTION);
        // Request code notifyId keeps one PendingIntent per id, and FLAG_UPDATE_CURRENT refreshes
        // its uuid extra.
        return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static final String EXTRA_ACCOUNT_UUID = "account_uuid";

    private static final String MAIL_CLEAN_ACTION = "cn.mailchat.ares.mail.notification.NotificationService.CLEAN_ACTION";


    private static String name = NotificationService.class.getSimpleName();


    public NotificationService() {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and unknown uuids do nothing.
        if (MAIL_CLEAN_ACTION.equals(intent.getAction())) {
            String uuid = intent.getStringExtra(EXTRA_ACCOUNT_UUID);
            Account account = AccountManager.getInstance(this).getAccount(uuid);
            if (account != null) {
                MailNotificationManager.getInstance(this).reset(account);
            }
        }
    }

}
