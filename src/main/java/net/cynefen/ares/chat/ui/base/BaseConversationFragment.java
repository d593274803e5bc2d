/*
 * Base screen for a chat conversation list: it finds the list, loading, swipe-refresh and
 * password-error views, and builds a ConversationListAdapter over an empty list for the default
 * chat account. setListener uses mAdapter, so initData must run before it. A long press opens a
 * menu whose entries depend on pinned state, chat type and unread count. Pin, unpin and most
 * deletes go to ChatController with a callback that acts only for the current account while the
 * fragment is attached, doing its UI work on the main thread. Row taps and taps reported through
 * ViewOnClick both go to onListItemClick.
 */
package net.cynefen.ares.chat.ui.base;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.activity.FlybyActivity;
import net.cynefen.ares.chat.ui.adapter.ConversationListAdapter;
import net.cynefen.ares.chat.ui.adapter.viewholder.ChatConversationListRecyclerHolder;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.KeyboardUtils;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.view.DividerListItemDecoration;
import net.cynefen.ares.framework.view.MyLoadingLayout;
import net.cynefen.ares.framework.view.recycleview.OnItemClickListener;
import net.cynefen.uitools.ToastUtil;

public class BaseConversationFragment extends BaseFragment {
    protected ConversationListAdapter mAdapter;
    protected List<Conversation> mDatas;
    protected RecyclerView mRecyclerView;
    protected ChatController mChatController;
    protected ChatAccount mAccount;
    protected MyLoadingLayout mLoadingLayout;
    /**
     * Read only in onListItemClick: when true, opening an ordinary conversation also zeroes its
     * unread count locally. Starts false.
     */
    protected boolean isSearchViewClick = false;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected TextView mChatHelpTv;
    protected Button mReloginBtn;
    protected LinearLayout mPwdErrorLayout;
    protected TextView mChatPwdErrorTv;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_conversation_list;
    }

    /**
     * Only finds views and styles the swipe layout; the adapter and the data list do not exist yet
     * at this point.
     */
    @Override
    public void initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleview);
        mLoadingLayout = (MyLoadingLayout) view.findViewById(R.id.layout_loading);
        mPwdErrorLayout = (LinearLayout) view.findViewById(R.id.layout_chat_pwd_error);
        mReloginBtn = (Button) view.findViewById(R.id.btn_relogin);
        mChatHelpTv = (TextView) view.findViewById(R.id.tv_chat_help);
        mChatPwdErrorTv = (TextView) view.findViewById(R.id.textView_oa_pwd_error);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.layout_conversation_swipe);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        // Drag distance, in pixels, the user must pull before a refresh is triggered.
        mSwipeRefreshLayout.setDistanceToTriggerSync(100);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initData() {
        // The recycler is configured before the adapter is built; mDatas starts empty and is the
        // list handed to the adapter.
        setRecycleView(mRecyclerView);
        // The default account at this moment; every controller callback below compares the account
        // it receives against this one's uuid.
        mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
        mDatas = new ArrayList<Conversation>();
        mChatController = ChatController.getInstance(getActivity());
        mAdapter = new ConversationListAdapter(getActivity(), mAccount, mDatas, mRecyclerView);
    }

    /**
     * 显示或隐藏下拉刷新的进度指示
     */
    protected void setSwipeRefresh(final boolean refreshing) {
        // Skipped when the fragment is not attached, since mActivity is needed. The change is
        // moved to the UI thread and then posted onto the layout's queue so it runs after work
        // already queued there. The end offset is 24dp converted to pixels, for example 48 pixels
        // at a density of 2.
        if (isAdded()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mActivity
                                            .getResources().getDisplayMetrics()));
                            mSwipeRefreshLayout.setRefreshing(refreshing);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setRecycleView(RecyclerView recyclerView) {
        DividerListItemDecoration divider = new DividerListItemDecoration(getActivity(), 1);
        divider.setMarginLeftDP(72);
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells RecyclerView that adapter changes never alter the list's own size, so it can skip
        // relayout of its parent when rows change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void setListener() {
        mAdapter.setOnItemClickListener(new OnItemClickListener<Conversation>() {
            @Override
            public void onItemClick(ViewGroup parent, View view, final Conversation conversation, int position) {
                onListItemClick(conversation);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, final Conversation conversation, int position) {
                // Builds two or three entries: a pin toggle (left out for a pinned invite
                // conversation), then read if it has unread messages or not-read if it has none,
                // then delete. For example a pinned non-invite conversation with 3 unread gets
                // cancel-pin, read and delete; a pinned invite with none unread gets only not-read
                // and delete.
                CharSequence[] items;
                if (!conversation.getSticked()) {
                    if (conversation.getUnreadCount() > 0) {
                        items = new CharSequence[]{getString(R.string.dialog_label_sticked),
                                getString(R.string.dialog_label_read),
                                getString(R.string.dialog_label_delete)};
                    } else {
                        items = new CharSequence[]{getString(R.string.dialog_label_sticked),
                                getString(R.string.dialog_label_not_read),
                                getString(R.string.dialog_label_delete)};
                    }
                } else {
                    if (conversation.getChatType() == ChatTypeEnum.CHAT_INVITE) {
                        if (conversation.getUnreadCount() > 0) {
                            items = new CharSequence[]{
                                    getString(R.string.dialog_label_read),
                                    getString(R.string.dialog_label_delete)};
                        } else {
                            items = new CharSequence[]{
                                    getString(R.string.dialog_label_not_read),
                                    getString(R.string.dialog_label_delete)};
                        }
                    } else {
                        if (conversation.getUnreadCount() > 0) {
                            items = new CharSequence[]{
                                    getString(R.string.dialog_label_sticked_cancel),
                                    getString(R.string.dialog_label_read),
                                    getString(R.string.dialog_label_delete)};
                        } else {
                            items = new CharSequence[]{
                                    getString(R.string.dialog_label_sticked_cancel),
                                    getString(R.string.dialog_label_not_read),
                                    getString(R.string.dialog_label_delete)};
                        }
                    }

                }
                // The number and order of entries vary by case, so the selection below is matched
                // by its label text rather than by the index which.
                DialogHelper.getInstance().showListMenuDialog(getActivity(),
                        items, new MaterialDialog.ListCallback() {

                            @Override
                            public void onSelection(MaterialDialog dialog,
                                                    View itemView, int which, CharSequence label) {
                                // Pin logs an analytics event and needs a network connection;
                                // without one it shows a toast and stops. Otherwise the controller
                                // is asked to set state 1 for this conversation.
                                if (label.equals(getString(R.string.dialog_label_sticked))) {
                                    MobclickAgent.onEvent(mContext, "conversation_stick");
                                    if (!NetUtil.isActive(getActivity())) {
                                        ToastUtil.showToast(getActivity(), getString(
                                                R.string.item_net_err_title));
                                        return;
                                    }
                                    mChatController.setStickedState(mAccount,
                                            conversation.getChatType(),
                                            conversation.getPeerId(), 1,
                                            new ChatControllerCallBack() {

                                                @Override
                                                public void setRemoteStickedStateSuccess(
                                                        ChatAccount account) {
                                                    // Only a result for the current account counts, and
                                                    // only while the fragment is attached; the local
                                                    // pinned flag changes and the list redraws on the UI
                                                    // thread only after the controller reports success.
                                                    if (mAccount.getUuid().equals(
                                                            account.getUuid()) && isAdded()) {
                                                        mActivity.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                conversation.setSticked(true);
                                                                mAdapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void setRemoteStickedStateFailed(
                                                        ChatAccount account) {
                                                    if (mAccount.getUuid().equals(
                                                            account.getUuid()) && isAdded()) {
                                                        mActivity.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else if (label.equals(getString(R.string.dialog_label_sticked_cancel))) {
                                    // Unpin follows the same path as pin with state 0 and no
                                    // analytics event; the local flag becomes false only on
                                    // success.
                                    if (!NetUtil.isActive(getActivity())) {
                                        ToastUtil.showToast(getActivity(),
                                                getString(R.string.item_net_err_title));
                                        return;
                                    }
                                    mChatController.setStickedState(mAccount,
                                            conversation.getChatType(),
                                            conversation.getPeerId(), 0,
                                            new ChatControllerCallBack() {

                                                @Override
                                                public void setRemoteStickedStateSuccess(
                                                        ChatAccount account) {
                                                    if (mAccount.getUuid().equals(
                                                            account.getUuid()) && isAdded()) {
                                                        mActivity.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                conversation.setSticked(false);
                                                                mAdapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void setRemoteStickedStateFailed(
                                                        ChatAccount account) {
                                                    if (mAccount.getUuid().equals(
                                                            account.getUuid()) && isAdded()) {
                                                        mActivity.runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                } else if (label.equals(getString(R.string.dialog_label_delete))) { //特殊会话本地直接删除，其他会话需远程删除
                                    MobclickAgent.onEvent(mContext, "conversation_delete");
                                    // Special items skip the network check and leave the list at
                                    // once, without waiting for any result. Other conversations
                                    // need a connection and leave the list only when the remote
                                    // delete reports success, with a toast on failure.
                                    if (ChatHelper.isSpecialItem(conversation.getChatType())) {
                                        mChatController.updateConversationDeleteState(mAccount,
                                                conversation.getPeerId(), 1);
                                        mAdapter.removeItem(conversation);
                                    } else {
                                        if (!NetUtil.isActive(getActivity())) {
                                            ToastUtil.showToast(getActivity(),
                                                    getString(R.string.item_net_err_title));
                                            return;
                                        }
                                        mChatController.setConversationDeleteState(mAccount,
                                                conversation.getChatType(),
                                                conversation.getPeerId(), 1,
                                                new ChatControllerCallBack() {

                                                    @Override
                                                    public void setRemoteDeleteStateSuccess(
                                                            ChatAccount account) {//删除会话成功
                                                        // Same account and attachment check as the pin
                                                        // callbacks; the row is removed on the UI thread.
                                                        if (mAccount.getUuid().equals(
                                                                account.getUuid()) && isAdded()) {
                                                            mActivity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    mAdapter.removeItem(conversation);
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void setRemoteDeleteStateFailed(
                                                            ChatAccount account) { //删除会话失败
                                                        if (mAccount.getUuid().equals(
                                                                account.getUuid()) && isAdded()) {
                                                            mActivity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    ToastUtil.showToast(mActivity,
                                                                            getString(R.string.delete_conversation_failed));
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                    }

                                } else if (label.equals(getString(R.string.dialog_label_not_read))) {
                                    // Read and not-read go straight to the controller, with no
                                    // network check and no local change or redraw here.
                                    mChatController.setConversationAsunRead(mAccount, conversation
                                            .getPeerId());
                                } else if (label.equals(getString(R.string.dialog_label_read))) {
                                    mChatController.setConversationAsRead(mAccount, conversation
                                            .getPeerId());
                                }
                            }
                        });
                // Reports the long press as handled once the menu has been shown.
                return true;
            }
        });
        // Clicks the adapter reports through ViewOnClick take the same path as a row tap, so both
        // behave alike.
        mAdapter.setViewOnClick(new ConversationListAdapter.ViewOnClick() {
            @Override
            public void onViewClick(ChatConversationListRecyclerHolder holder, Conversation item) {
                onListItemClick(item);
            }
        });
    }

    /**
     * Dispatch by chat type. CHAT_OA rows do nothing. Invite rows zero their unread count locally,
     * redraw and are marked read, without leaving the screen. Flyby rows do the same, log an event
     * and open FlybyActivity with the account's email. Every other type logs an event, closes the
     * soft keyboard and opens the chat screen for the conversation.
     */
    protected void onListItemClick(final Conversation conversation) {
        if (conversation.getChatType() == ChatTypeEnum.CHAT_OA) { //办公号
            return;
        }

        if (conversation.getChatType() == ChatTypeEnum.CHAT_INVITE) {
            // The count is zeroed and the list redrawn before the controller call, so the row
            // updates without waiting for the controller.
            conversation.setUnreadCount(0);
            mAdapter.notifyDataSetChanged();
            mChatController.setConversationAsRead(mAccount, conversation.getPeerId());
        } else if (conversation.getChatType() == ChatTypeEnum.CHAT_FLYBY) {
            MobclickAgent.onEvent(mContext, "flyby_click");
            conversation.setUnreadCount(0);
            mAdapter.notifyDataSetChanged();
            mChatController.setConversationAsRead(mAccount, conversation.getPeerId());
            FlybyActivity.actionStart(getActivity(), mAccount.getEmail());
        } else {
            MobclickAgent.onEvent(getActivity(), "chat_list_jump_to_chat");
            // The unread count changes here only when isSearchViewClick is set and the count is
            // not already zero; otherwise it is left as it is before the chat opens.
            if (conversation.getUnreadCount() != 0 && isSearchViewClick) {
                conversation.setUnreadCount(0);
            }
            KeyboardUtils.closeSoftKeyboard(mContext);
            ChatHelper.actionChatingActivity(getActivity(), conversation);
        }
    }

    /**
     * Shows the password-error layout when true and sets it to GONE, taking no space, when false.
     */
    protected void pwdErrorLayoutShow(boolean visibility) {
        mPwdErrorLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }
}
