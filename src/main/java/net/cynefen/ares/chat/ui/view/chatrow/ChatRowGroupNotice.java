/*
 * Shows a group notice as plain text taken from the message content. A null content leaves the
 * layout's text as inflated, and a bubble tap does nothing.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.widget.TextView;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowGroupNotice extends BaseChatRow {

    private TextView mTextViewGroupNotice;

    public ChatRowGroupNotice(Context context, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, account, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(R.layout.item_chat_row_group_notice_message, this);
    }

    @Override
    protected void onFindViewById() {
        mTextViewGroupNotice = (TextView) findViewById(R.id.textView_group_notice);
    }

    @Override
    protected void onUpdateView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBindView() {

        String messageContent = message.getMessageContent();

        // The null check keeps the inflated text instead of calling setText with null.
        if(messageContent != null) {
            mTextViewGroupNotice.setText(messageContent);
        }
    }

    @Override
    protected void onBubbleClick() {

    }

}
