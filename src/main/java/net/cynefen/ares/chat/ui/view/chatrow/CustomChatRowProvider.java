/*
 * Lets a host add its own chat row kinds: how many types there are, the type of each message, and
 * the row built for it.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.widget.BaseAdapter;

import net.cynefen.ares.chat.model.ChatMessage;

public interface CustomChatRowProvider {
    int getCustomChatRowTypeCount();

    BaseChatRow getCustomChatRow(ChatMessage message, int position, BaseAdapter adapter);

    int getCustomChatRowType(ChatMessage message);
}
