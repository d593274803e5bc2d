/*
 * Clears the chat notifications of one account from a notification action. getCleanIntent builds a
 * PendingIntent that starts this service with the account UUID and the clean action. When that
 * intent arrives, onStartCommand looks the account up and asks ChatNotificationManager to reset
 * it.
 */
package net.cynefen.ares.chat.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatNotificationManager;

public class ChatNotificationActionService extends Service {

    private static final String EXTRA_ACCOUNT_UUID = "account_uuid";

    private static final String CHAT_CLEAN_ACTION =
            "cn.mailchat.service.ChatNotificationActionService.CLEAN_ACTION";

    /**
     * 获取清除指定账号提醒的PendingIntent
     *
     * @param context     Context
     * @param accountUuid 账号Uuid
     * @param requestCode 请求码
     * @return PendingIntent
     */
    public static PendingIntent getCleanIntent(Context context, String accountUuid, int requestCode) {
        Intent intent = new Intent(context, ChatNotificationActionService.class);
        intent.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        intent.setAction(CHAT_CLEAN_ACTION);
        // With FLAG_UPDATE_CURRENT, a matching PendingIntent is reused and its extras are
        // replaced, and matching ignores extras. So two accounts that share a request code end up
        // with one intent carrying the later UUID.
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent.getStringExtra(EXTRA_ACCOUNT_UUID);
        ChatAccount account = ChatAccountManager.getInstance(this).getAccountByUuid(uuid);
        String action = intent.getAction();

        // An unknown or absent UUID ends the command with no effect; START_NOT_STICKY keeps the
        // system from restarting the service for it.
        if (account == null) {
            return START_NOT_STICKY;
        }

        if (CHAT_CLEAN_ACTION.equals(action)) {
            ChatNotificationManager.getInstance(this).reset(account);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

}
