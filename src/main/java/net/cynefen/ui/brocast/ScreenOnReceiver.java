/*
 * On each screen-on broadcast, this receiver logs the event and starts a remote conversation-list
 * sync for the account given at construction; screen-off is only logged.
 */
package net.cynefen.ui.brocast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.framework.log.MLog;

public class ScreenOnReceiver extends BroadcastReceiver {
    private Account mAccount;

    public ScreenOnReceiver(Account account) {
        mAccount = account;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            MLog.d("LogCollector", ">>>SCREEN_ON>>>");

            // A new ChatAccount is built from the stored Account on every screen-on, so the sync
            // always targets the account passed to the constructor.
            ChatController.getInstance(context).syncRemoteConversationList(new ChatAccount(context, mAccount));

        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            MLog.d("LogCollector", ">>>SCREEN_OFF>>>");
        }
    }
}
