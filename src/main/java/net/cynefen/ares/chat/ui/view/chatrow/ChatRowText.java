/*
 * Shows a plain text chat message whose URLs and email addresses become tappable links. The
 * message direction picks both the bubble layout (received or sent) and the link color. Tapping a
 * URL or an address is sent to ChatManager. A long press on a link goes to the row's item click
 * listener. For sent messages, the send state then sets whether the progress bar or the status
 * icon is visible.
 */
package net.cynefen.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import net.cynefen.aotolink.AutoLinkOnClickListener;
import net.cynefen.aotolink.AutoLinkOnLongClickListener;
import net.cynefen.aotolink.AutoLinkTextView;
import net.cynefen.aotolink.model.AutoLinkMode;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowText extends BaseChatRow {
    private AutoLinkTextView contentView;

    public ChatRowText(Context context, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, account, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        // The layout resource depends only on direction, so a received message and a sent message
        // never share a bubble layout.
        inflater.inflate(message.getDirect() == ChatDirectEnum.RECEIVE ? R.layout.item_chat_row_received_message
                : R.layout.item_chat_row_sent_message, this);
    }

    @Override
    protected void onFindViewById() {
        contentView = (AutoLinkTextView) findViewById(R.id.txt_view_chatting_content);
    }

    @Override
    public void onBindView() {
        // Only URL and email detection is turned on here.
        contentView.addAutoLinkMode(AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL);
        // Received rows draw link colors in the primary color and sent rows draw them in white.
        // All four link kinds get colors, even though only two are detected.
        if (message.getDirect() == ChatDirectEnum.RECEIVE) {
            contentView.setUrlModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
            contentView.setEmailModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
            contentView.setMentionModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
            contentView.setPhoneModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            contentView.setUrlModeColor(ContextCompat.getColor(context, R.color.white));
            contentView.setEmailModeColor(ContextCompat.getColor(context, R.color.white));
            contentView.setMentionModeColor(ContextCompat.getColor(context, R.color.white));
            contentView.setPhoneModeColor(ContextCompat.getColor(context, R.color.white));
        }

        contentView.setAutoLinkText(message.getMessageContent());
        // A URL opens in the web view activity and an email address opens the contact info
        // activity. Mention and phone clicks are ignored.
        contentView.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String s) {
                if (autoLinkMode == AutoLinkMode.MODE_URL) {
                    //handle url click
                    ChatManager.getInstance().showWebViewActivity(s);
                } else if (autoLinkMode == AutoLinkMode.MODE_EMAIL) {
                    //handle email click
                    ChatManager.getInstance().showContactInfoActivity(s);
                } else if (autoLinkMode == AutoLinkMode.MODE_MENTION) {
                } else if (autoLinkMode == AutoLinkMode.MODE_PHONE) {
                }
            }
        });
        // A long press on link text would otherwise not reach the bubble's long-click handling, so
        // it is forwarded here with this message. It is skipped when no listener is set.
        contentView.setAutoLinkOnLongClickListener(new AutoLinkOnLongClickListener() {
            @Override
            public void onAutoLinkTextLongClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onBubbleLongClick(message);
                }
            }
        });

        handleMessageState();
    }

    /**
     * Does nothing for received messages. For sent ones, CREATE and FAIL show the status icon,
     * INPROGRESS shows only the progress bar, and SUCCESS hides both. Each view is null-checked
     * because the inflated layout may not contain it.
     */
    protected void handleMessageState() {
        if (message.getDirect() == ChatDirectEnum.SEND) {
            switch (message.getMessageState()) {
                case CREATE:
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    if (statusView != null)
                        statusView.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    if (statusView != null)
                        statusView.setVisibility(View.GONE);
                    break;
                case SUCCESS:
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    if (statusView != null)
                        statusView.setVisibility(View.GONE);
                    break;
                case FAIL:
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    if (statusView != null)
                        statusView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUpdateView() {
        // Refreshes the whole list through the adapter, not just this row.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBubbleClick() {

    }
}
