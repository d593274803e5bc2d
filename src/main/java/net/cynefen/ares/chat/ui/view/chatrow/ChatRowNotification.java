/*
 * Shows a centered notification row in the chat list. It inflates a fixed layout, finds its one
 * text view and fills it with the message content.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.widget.TextView;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.framework.util.StringUtils;

public class ChatRowNotification extends BaseChatRow {
    private TextView mTextViewNotification;

    public ChatRowNotification(Context context, ChatAccount account, ChatMessage message, int position,
                               ChattingViewAdapter adapter) {
        super(context, account, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(R.layout.item_chat_row_notification_message, this);
    }

    @Override
    protected void onFindViewById() {
        mTextViewNotification = (TextView) findViewById(R.id.textView_group_notification);
    }

    @Override
    protected void onUpdateView() {
        // Refreshes the whole list through the adapter, not just this row.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBubbleClick() {
    }

    @Override
    protected void onBindView() {
        String notification_text = message.getMessageContent();
        // A fallback string is shown only when the type is UNKNOWN and the content is empty. An
        // empty message of any other type shows blank text.
        if (message.getMessageType() == ChatMessageTypeEnum.UNKNOWN
                && StringUtils.isEmpty(notification_text)) {
            notification_text = context.getString(R.string.unknown_msg_type);
        }
        mTextViewNotification.setText(notification_text);
    }
}
