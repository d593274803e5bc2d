/*
 * On a boot-completed broadcast, obtains the ChatController for the context and calls reConnect
 * with 1L; other actions only fetch the controller.
 */
package net.cynefen.ares.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.cynefen.ares.chat.core.ChatController;

public class BootBroadcast extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        ChatController mChatController = ChatController.getInstance(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            mChatController.reConnect(1L) ;
        }
    }
}
