/*
 * Searches the locally stored messages of one conversation as the user types. Each text change
 * sends the trimmed query to ChatController.searchLocalChatMessage for the default chat account.
 * Results come back through mChatControllerCallBack, which is registered in initData and removed
 * in onDestroy. The callback shows either the result list through the adapter, a no-result panel,
 * or neither.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.ui.adapter.ChattingMessageSearchAdapter;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.util.StringUtils;

/**
 * 聊天消息查找页面
 */

public class ChattingMessageSearchActivity extends BaseActivity {
    /**
     * Carries the conversation uid that actionChattingMessageSearchActivity puts in the intent and
     * initData reads back.
     */
    private static final String SEARCH_CONVERSATION_UID = "search_conversation_uid";

    private TextView mCancelTv;
    private EditText mSearchEt;
    private ListView mSearchResultListView;
    private RelativeLayout mNoResultRelativeLayout;

    private ChattingMessageSearchAdapter mAdapter;
    private ChatAccount mChatAccount;
    private ChatController mChatController;

    private String conversationUid;
    /**
     * The controller's callbacks can report results for any account, so results whose account UUID
     * differs from mChatAccount are ignored. An empty key hides both the list and the no-result
     * panel, so blank input shows nothing rather than "no result".
     */
    private ChatControllerCallBack mChatControllerCallBack = new ChatControllerCallBack() {
        @Override
        public void searchLocalChatMessageFinish(ChatAccount chatAccount, List<ChatMessage> messages, String keyValues) {
            if (mChatAccount.getUuid().equals(chatAccount.getUuid())) {
                if (StringUtils.isEmpty(keyValues)) {
                    mSearchResultListView.setVisibility(View.GONE);
                    mNoResultRelativeLayout.setVisibility(View.GONE);
                    return;
                }
                // A non-empty list passes both the messages and the key to the adapter. An empty
                // list swaps the list for the no-result panel.
                if (messages.size() > 0) {
                    mSearchResultListView.setVisibility(View.VISIBLE);
                    mNoResultRelativeLayout.setVisibility(View.GONE);
                    mAdapter.setSearchMessages(messages, keyValues);
                } else {
                    mSearchResultListView.setVisibility(View.GONE);
                    mNoResultRelativeLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public static void actionChattingMessageSearchActivity(Context context, String conversationUid) {
        Intent intent = new Intent(context, ChattingMessageSearchActivity.class);
        intent.putExtra(SEARCH_CONVERSATION_UID, conversationUid);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_chat_message_search;
    }

    @Override
    public void initView() {
        mCancelTv = (TextView) findViewById(R.id.cancel_tv);
        mSearchEt = (EditText) findViewById(R.id.edittext_cahtting_msg_search_input);
        mSearchResultListView = (ListView) findViewById(R.id.lv_chatting_msg_search_result);
        mNoResultRelativeLayout = (RelativeLayout) findViewById(R.id.no_result);
    }

    @Override
    public void initData() {
        conversationUid = getIntent().getStringExtra(SEARCH_CONVERSATION_UID);
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        mChatController = ChatController.getInstance(this);
        // The callback must be registered before the first search can report back. It is paired
        // with removeCallback in onDestroy, so the controller stops calling into a destroyed
        // activity.
        mChatController.addCallback(mChatControllerCallBack);
        mAdapter = new ChattingMessageSearchAdapter(mChatAccount, this);
        mSearchResultListView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mChatController.removeCallback(mChatControllerCallBack);
    }

    @Override
    public void setListener() {
        mCancelTv.setOnClickListener(this);
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, deletions included, starts a new search. Typing "ab" searches "a"
                // and then "ab", and clearing the field sends an empty key.
                onSearch(s.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_tv) {
            finish();
        }
    }

    private void onSearch(String keyValues) {
        // Trimming turns "  hi " into "hi". A query of only spaces becomes empty, which the
        // callback treats as no search and answers by hiding both result views.
        mChatController.searchLocalChatMessage(mChatAccount, conversationUid, keyValues.trim());

    }


}
