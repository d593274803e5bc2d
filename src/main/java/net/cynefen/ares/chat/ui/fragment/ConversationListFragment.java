/*
 * Shows the conversation list for the default chat account and keeps it in step with events from
 * the chat controller. initData wraps the base adapter in a header/footer adapter, registers
 * mListCallback, loads local conversations and asks whether the desktop client is logged in;
 * onDestroyView unregisters the callback. Each callback event is ignored unless it is for the
 * current account. Most callbacks first reload mAccount from ChatAccountManager's default account,
 * so a switch of account is picked up on the next event. Results update the list data, the loading
 * layout, the swipe spinner and a header at position 0 that shows the desktop-login tip.
 */
package net.cynefen.ares.chat.ui.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Client;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.chatenum.ClentStateEnum;
import net.cynefen.ares.chat.ui.adapter.ConversationHeaderFooterAdapter;
import net.cynefen.ares.chat.ui.adapter.ConversationWindowsLoginedHeader;
import net.cynefen.ares.chat.ui.base.BaseConversationFragment;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.MyLoadingLayout;
import net.cynefen.uitools.ToastUtil;

public class ConversationListFragment extends BaseConversationFragment {
    /**
     * Wraps mAdapter so a header can sit above the conversations. It is the adapter actually set
     * on the RecyclerView, and the callbacks update it, not mAdapter.
     */
    protected ConversationHeaderFooterAdapter mHeaderFooterAdapter;
    /**
     * Shared listener for controller events. Results can come back off the UI thread, so view
     * changes are posted through mActivity.runOnUiThread.
     */
    private ChatControllerCallBack mListCallback = new ChatControllerCallBack() {
        @Override
        public void chatMessageArrived(ChatAccount account, ChatMessage message) {
            // A new message does not patch the list in place. It triggers a full reload from local
            // storage, whose result comes back through listLocalConversationSuccess.
            if (mAccount.getUuid().equals(account.getUuid())) {
                listLocalData();
            }
        }

        @Override
        public void cleanAllChatConversationData(ChatAccount account) {
            if (mAccount.getUuid().equals(account.getUuid())) {
                if (mAdapter != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter.getDatas().clear();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void listLocalConversationStart(ChatAccount account) {
            // mAccount is refreshed before the comparison, so events for the newly chosen default
            // account pass and events for the old one are dropped.
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                // setSwipeRefresh touches the fragment's views, so it is skipped once the fragment
                // is no longer attached.
                if (isAdded()) {
                    setSwipeRefresh(true);
                }
            }
        }

        @Override
        public void listLocalConversationSuccess(ChatAccount account, final List<Conversation> localConversationList) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                if (isAdded()) {
                    setSwipeRefresh(false);
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The adapter data is replaced on the UI thread, right before the
                            // notify that redraws it.
                            mHeaderFooterAdapter.setAccount(mAccount);
                            mHeaderFooterAdapter.setDatas(localConversationList);
                            // An empty list shows the loading layout's empty state instead of a
                            // blank RecyclerView. Any conversation hides the layout.
                            if (localConversationList.size() > 0) {
                                mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_HIDE);
                            } else {
                                mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_EMPTY);
                            }
                            mHeaderFooterAdapter.notifyDataSetChanged();
                            // Re-applies the password-error state after every load, because the
                            // account object was just reloaded and its authentication flag may
                            // have changed.
                            pwdErrorLayoutSet();
                        }
                    });
                }
            }
        }

        @Override
        public void listLocalConversationFailed(ChatAccount account, String errorMessage) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                if (isAdded()) {
                    setSwipeRefresh(false);
                }
            }
        }

        @Override
        public void checkWindowsClientLoginedSuccess(ChatAccount account, final boolean isWindowsLogined) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isWindowsLogined) {
                            addWindowsLoginedHeaderView();
                        } else {
                            removeWindowsLoginedHeaderView();
                        }
                    }
                });
            }
        }

        @Override
        public void checkWindowsClientLoginedFailed(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeWindowsLoginedHeaderView();
                    }
                });
            }
        }

        @Override
        public void setNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            // These notification callbacks match accounts by email rather than by uuid.
            if (mAccount.getEmail().equals(account.getEmail())) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        addWindowsLoginedHeaderView();
                    }
                });
            }
        }

        @Override
        public void windowsClientState(ChatAccount account, final Client client) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null client is treated as offline, so the header is removed.
                        if (client != null && ClentStateEnum.ONLINE == client.getClentStateEnum()) {
                            addWindowsLoginedHeaderView();
                        } else {
                            removeWindowsLoginedHeaderView();
                        }
                    }
                });
            }
        }

        @Override
        public void getNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getEmail().equals(account.getEmail())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addWindowsLoginedHeaderView();
                    }
                });
            }
        }

        @Override
        public void getNotificationStateWhenWinClientLoginedFailed(ChatAccount account) {
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getEmail().equals(account.getEmail())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeWindowsLoginedHeaderView();
                    }
                });
            }
        }

        @Override
        public void changeGroupNameSuccess(ChatAccount account, String mGroupId, String newGroupName) {
            if (mAccount.getEmail().equals(account.getEmail())
                    && !StringUtils.isEmpty(newGroupName)) {
                listLocalData();
            }
        }
    };


    /**
     * Picks the tip text from the account's notification setting at the moment the header is
     * built. Because the header is rebuilt on every add, the text follows the current setting.
     */
    private String getWindowLoginedTips() {
        String tips;
        if (mAccount.isWindowsClientLoginedTurnOnNotice()) {
            tips = getString(R.string.window_logined);
        } else {
            tips = getString(R.string.window_logined_no_notification);
        }
        return tips;
    }

    private void addWindowsLoginedHeaderView() {
        // The add and remove methods both use header index 0, so the desktop-login header always
        // occupies that one slot.
        mHeaderFooterAdapter.setHeaderView(0, new ConversationWindowsLoginedHeader(getWindowLoginedTips()));
        mHeaderFooterAdapter.notifyDataSetChanged();
    }

    private void removeWindowsLoginedHeaderView() {
        mHeaderFooterAdapter.removeHeaderView(0);
        mHeaderFooterAdapter.notifyDataSetChanged();
    }

    @Override
    public void initData() {
        super.initData();
        // Must run after super.initData and before addCallback, since callbacks dereference
        // mHeaderFooterAdapter as soon as they fire.
        mHeaderFooterAdapter = new ConversationHeaderFooterAdapter(mAdapter);
        mRecyclerView.setAdapter(mHeaderFooterAdapter);
        // The callback is registered before the list and desktop-login requests below, so their
        // results are not missed.
        mChatController.addCallback(mListCallback);
        listLocalData();
        pwdErrorLayoutSet();
        mChatController.checkWindowsClientLogined(mAccount, true);
    }

    @Override
    public void setListener() {
        super.setListener();
        setRefreshLayoutListener();
        mLoadingLayout.setOnLayoutClickListener(this);
        mReloginBtn.setOnClickListener(this);
        mChatHelpTv.setOnClickListener(this);
    }

    public void listLocalData() {
        mChatController.listLocalConversation(mAccount);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // A tap on the loading layout retries the local load only when a network is active;
        // otherwise it shows a toast.
        if (id == R.id.layout_loading) {
            if (!NetUtil.isActive(getActivity())) {
                ToastUtil.showToast(mActivity, getString(R.string.loading_view_network_error_click_to_refresh));
            } else {
                listLocalData();
            }
        } else if (id == R.id.btn_relogin) {
            // Opens the re-login screen for this account's uuid with request code 1001.
            BaseActionManager.getInstance().showSimpleBackForResult(mActivity, 1001, mAccount.getUuid());
        } else if (id == R.id.tv_chat_help) {
            // Records an analytics event, then opens a chat with a fixed help-desk contact.
            MobclickAgent.onEvent(mActivity, "login_help");
            Conversation conversation = ChatHelper.creataConversationBean("helpdesk@service.example");
            ChatHelper.actionChatingActivity(mActivity, conversation, "");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops later events from touching views that no longer exist.
        mChatController.removeCallback(mListCallback);
    }

    public void pwdErrorLayoutSet() {
        // An unauthenticated account hides the list and shows the error text with its email filled
        // into the format string.
        pwdErrorLayoutShow(!mAccount.isAuthenticated());
        mChatPwdErrorTv.setText(String.format(mActivity.getString(R.string.chat_pwd_error), mAccount.getEmail()));
        mRecyclerView.setVisibility(!mAccount.isAuthenticated() ? View.GONE : View.VISIBLE);
    }

    protected void setRefreshLayoutListener() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the spinner is stopped right away. Otherwise it stays on; among
                // the callbacks shown, only listLocalConversationSuccess and
                // listLocalConversationFailed turn it off.
                if (!NetUtil.isActive(getActivity())) {
                    ToastUtil.showToast(mActivity, getString(R.string.loading_view_network_error_click_to_refresh));
                    setSwipeRefresh(false);
                } else {
                    mChatController.syncRemoteConversationList(mAccount);
                }
            }
        });
    }

}
