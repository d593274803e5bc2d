/*
 * A compound view. The constructor inflates the list layout and finds the pull-to-refresh wrapper
 * and the ListView. init must run next: it builds the ChattingViewAdapter for the account and chat
 * type, attaches the custom row provider, turns on avatars and nicknames, and installs the
 * adapter. Until then getMessageAdapter returns null, so init must come before
 * setItemClickListener.
 */
package net.cynefen.ares.chat.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.chat.ui.view.chatrow.CustomChatRowProvider;

/**
 * The message list of a chat, with pull to load earlier messages; its rows show avatars, and in
 * a group the senders' names.
 */
public class ChattingView extends RelativeLayout {

    private final ListView mListView;
    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private ChattingViewAdapter mMessageAdapter;

    public ChattingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated into this view itself, so the ids below are found among its own children.
        LayoutInflater.from(context).inflate(R.layout.view_chatting_list, this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
        mListView = (ListView) findViewById(R.id.list);
    }

    /**
     * Call once after inflation; calling it again builds a fresh adapter and drops the old one
     * together with any listener set on it.
     */
    public void init(ChatAccount account, ChatTypeEnum chatType, CustomChatRowProvider customChatRowProvider) {
        mMessageAdapter = new ChattingViewAdapter(getContext(), account, chatType);
        mMessageAdapter.setCustomChatRowProvider(customChatRowProvider);
        // Both flags are turned on whatever the chat type.
        mMessageAdapter.setShowAvatar(true);
        mMessageAdapter.setShowOtherNick(true);
        mListView.setAdapter(mMessageAdapter);
    }

    public ListView getListView() {
        return mListView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        // Exposed so the owner can attach its own refresh listener and stop the spinner.
        return mSwipeRefreshLayout;
    }

    public ChattingViewAdapter getMessageAdapter() {
        return mMessageAdapter;
    }

    /**
     * Needs init first, as it calls straight into mMessageAdapter.
     */
    public void setItemClickListener(ChatViewListItemClickListener listener) {
        mMessageAdapter.setItemClickListener(listener);
    }

    /**
     * Taps on a row's parts.
     */
    public interface ChatViewListItemClickListener {
        void onUserAvatarClick(String userEmail);

        void onUserAvatarLongClick(String userEmail, String username);

        void onResendClick(ChatMessage message);

        void onBubbleLongClick(ChatMessage message);

        /**
         * @return true when the tap was handled, so the row does not handle it itself
         */
        boolean onBubbleClick(ChatMessage message);
    }
}
