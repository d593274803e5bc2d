/*
 * Searches the current account's conversations by keyword, first in a list loaded from the local
 * store and, when nothing matches there, through the chat controller's server search. initData
 * registers a shared controller callback and then requests the local list, which that callback
 * stores in mLocalConversationList for doSearchConversation and searchConversation to filter.
 * Server search replies either replace the adapter data or show a no-data message. Long-pressing
 * an item offers stick, unstick or delete, and each server request reports back through its own
 * callback. The UI changes on the UI thread only when the reply is for the current account and the
 * fragment is still added.
 */
package net.cynefen.ares.chat.ui.fragment;

import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.activity.SearchConversationActivity;
import net.cynefen.ares.chat.ui.base.BaseConversationFragment;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.MyLoadingLayout;
import net.cynefen.ares.framework.view.recycleview.OnItemClickListener;
import net.cynefen.uitools.ToastUtil;

public class SearchConversationFragment extends BaseConversationFragment {
    /**
     * Local conversations of the current account. initData sets it to an empty list, and
     * listLocalConversationSuccess later replaces it as a whole. Deletes remove entries from it so
     * that later filtering no longer finds them.
     */
    private List<Conversation> mLocalConversationList = null;
    /**
     * Host activity, kept so the current keyword can be read again to re-filter after a delete.
     */
    private SearchConversationActivity mSearchConversationActivity;

    @Override
    public void initView(View view) {
        super.initView(view);
        // Starts blank so that no empty-result message shows before any keyword has been entered.
        mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_BLANK);
        pwdErrorLayoutShow(false);
        // The cast throws ClassCastException if this fragment is hosted by any other activity
        // type.
        mSearchConversationActivity = (SearchConversationActivity) mActivity;
    }

    @Override
    public void initData() {
        super.initData();

        mLocalConversationList = new ArrayList<>();
        // Registered before the list request so that the asynchronous reply reaches
        // listLocalConversationSuccess.
        mChatController.addCallback(mChatControllerCallBack);
        mChatController.listLocalConversation(mAccount);
        isSearchViewClick = true;
    }

    @Override
    public void setListener() {
        setOnItemClickListener();

        // 设置刷新控件disable
        mSwipeRefreshLayout.setEnabled(false);
    }

    private void setOnItemClickListener() {
        mAdapter.setOnItemClickListener(new OnItemClickListener<Conversation>() {

            @Override
            public void onItemClick(ViewGroup parent, View view,
                                    final Conversation conversation, int position) {
                onListItemClick(conversation);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view,
                                           final Conversation conversation, int position) {
                // Menu depends on state. An unstuck conversation gets stick and delete. A stuck
                // invite chat gets only delete. Any other stuck conversation gets cancel stick and
                // delete.
                CharSequence[] menuStr = null;
                if (!conversation.getSticked()) {
                    menuStr = new CharSequence[]{getString(R.string.dialog_label_sticked), getString(R.string.dialog_label_delete)};
                } else {
                    if (conversation.getChatType() == ChatTypeEnum.CHAT_INVITE) {
                        menuStr = new CharSequence[]{getString(R.string.dialog_label_delete)};
                    } else {
                        menuStr = new CharSequence[]{getString(R.string.dialog_label_sticked_cancel), getString(R.string.dialog_label_delete)};
                    }
                }

                DialogHelper.getInstance().showListMenuDialog(getActivity(), menuStr,
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The choice is identified by comparing the label text with the
                                // string resources, so these labels must differ from one another.
                                if (text.equals(getString(R.string.dialog_label_sticked))) {//stick a conversation
                                    MobclickAgent.onEvent(mContext, "conversation_stick");
                                    // When offline the request is not sent and the conversation
                                    // keeps its current state.
                                    if (!NetUtil.isActive(getActivity())) {
                                        ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                        return;
                                    }
                                    // The value 1 asks the server to stick the conversation; the
                                    // cancel branch passes 0 instead.
                                    mChatController.setStickedState(mAccount, conversation.getChatType(), conversation.getPeerId(), 1, new ChatControllerCallBack() {
                                        @Override
                                        public void setRemoteStickedStateSuccess(ChatAccount account) {
                                            // Replies for another account are ignored, and isAdded
                                            // prevents touching the view after the fragment has
                                            // been detached.
                                            if (mAccount.getUuid().equals(account.getUuid())) {
                                                if (isAdded()) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The stick flag changes locally only after the
                                                            // server confirms. On failure the flag stays as it
                                                            // was.
                                                            conversation.setSticked(true);
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void setRemoteStickedStateFailed(ChatAccount account) {
                                            if (mAccount.getUuid().equals(account.getUuid())) {
                                                if (isAdded()) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                } else if (text.equals(getString(R.string.dialog_label_sticked_cancel))) {//cancel stick a conversation
                                    if (!NetUtil.isActive(getActivity())) {
                                        ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                        return;
                                    }
                                    mChatController.setStickedState(mAccount, conversation.getChatType(), conversation.getPeerId(), 0, new ChatControllerCallBack() {
                                        @Override
                                        public void setRemoteStickedStateSuccess(ChatAccount account) {
                                            if (mAccount.getUuid().equals(account.getUuid())) {
                                                if (isAdded()) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            conversation.setSticked(false);
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void setRemoteStickedStateFailed(ChatAccount account) {
                                            if (mAccount.getUuid().equals(account.getUuid())) {
                                                if (isAdded()) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                } else if (text.equals(getString(R.string.dialog_label_delete))) {
                                    MobclickAgent.onEvent(mContext, "conversation_delete");
                                    // Special item types are deleted only locally, with no network
                                    // check. The list and adapter therefore change at once instead
                                    // of after a server reply.
                                    if (ChatHelper.isSpecialItem(conversation.getChatType())) {//delete a local conversation
                                        mChatController.updateConversationDeleteState(mAccount,
                                                conversation.getPeerId(),
                                                1);
                                        mLocalConversationList.remove(conversation);
                                        mAdapter.removeItem(conversation);
                                        // Re-filters with the activity's current keyword. If the
                                        // deleted item was the last match, this shows the no-data
                                        // state and starts a server search.
                                        searchConversation(mLocalConversationList, mSearchConversationActivity.getKeyword().toString());
                                    } else {
                                        if (!NetUtil.isActive(getActivity())) {
                                            ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                            return;
                                        }
                                        // Other conversation types need the server. The local list
                                        // and adapter change only after
                                        // setRemoteDeleteStateSuccess.
                                        mChatController.setConversationDeleteState(mAccount,
                                                conversation.getChatType(),
                                                conversation.getPeerId(),
                                                1,
                                                new ChatControllerCallBack() {
                                                    @Override
                                                    public void setRemoteDeleteStateSuccess(ChatAccount account) {
                                                        if (mAccount.getUuid().equals(account.getUuid())) {
                                                            if (isAdded()) {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mLocalConversationList.remove(conversation);
                                                                        mAdapter.removeItem(conversation);
                                                                        searchConversation(mLocalConversationList, mSearchConversationActivity.getKeyword().toString());
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void setRemoteDeleteStateFailed(ChatAccount account) {
                                                        if (mAccount.getUuid().equals(account.getUuid())) {
                                                            if (isAdded()) {
                                                                mActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // On failure the item stays in the list and a toast
                                                                        // is shown.
                                                                        ToastUtil.showToast(mActivity, getString(R.string.delete_conversation_failed));
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        });

                // Returning true consumes the long press so that it is not also handled as a
                // normal click.
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the shared callback so that later controller events stop reaching this
        // destroyed view.
        mChatController.removeCallback(mChatControllerCallBack);
    }

    /**
     * An empty keyword, as judged by StringUtils.isEmpty, only switches to the blank state and
     * leaves the adapter data untouched. Any other keyword is filtered locally when local data
     * exists, or else sent to the server search.
     */
    public void doSearchConversation(String arg) {
        if (!StringUtils.isEmpty(arg)) {
            // The list is still empty until listLocalConversationSuccess arrives, so an early
            // search goes straight to the server.
            if (mLocalConversationList.size() > 0) {
                searchConversation(mLocalConversationList, arg);
            } else {
                mChatController.searchConversation(mAccount, arg);
            }
        } else {
            mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_BLANK);
        }
    }

    /**
     * Builds a new list of conversations in which a field contains the trimmed keyword as a
     * substring. For example, keyword " Bob " becomes "bob" and matches a nickname "Bobby" or a
     * last message "bob said hi".
     */
    private void searchConversation(List<Conversation> list, String arg) {
        List<Conversation> tempList = new ArrayList<>();
        for (Conversation conversation : list) {
            if (conversation.getChatType() == ChatTypeEnum.CHAT_SINGLE
                    || conversation.getChatType() == ChatTypeEnum.CHAT_INVITE
                    || conversation.getChatType() == ChatTypeEnum.CHAT_FLYBY) {
                // Single, invite and flyby chats can also match on peer id. Every field is
                // compared with both sides lower-cased.
                if ((conversation.getPeerId() != null && conversation.getPeerId().toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getUserNickName() != null && conversation.getUserNickName().toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgContent() != null && conversation.getLastMsgContent().toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgSenderName() != null && conversation.getLastMsgSenderName().toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH)))) {
                    tempList.add(conversation);
                }
            } else {
                // Every other chat type matches only on nickname, last message content or last
                // sender name, and any null field is skipped.
                if ((conversation.getUserNickName() != null && conversation.getUserNickName().toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgContent() != null && conversation.getLastMsgContent().toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgSenderName() != null && conversation.getLastMsgSenderName().toLowerCase(Locale.ENGLISH).contains(arg.trim().toLowerCase(Locale.ENGLISH)))) {
                    tempList.add(conversation);
                }
            }
        }
        // On a match the adapter data is replaced and the adapter is re-attached to the
        // RecyclerView. With no match the no-data message is shown first, and a server reply in
        // searchConversationSuccess may later replace it.
        boolean searchRemote = true;
        if (tempList.size() > 0) {
            mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_HIDE);
            mAdapter.setDatas(tempList);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            searchRemote = false;
        } else {
            mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_NO_DATA);
            mLoadingLayout.setNoDataContent(getString(R.string.search_no_data));
        }

        // nothing found locally: fall back to the server search
        if (searchRemote) {
            mChatController.searchConversation(mAccount, arg);
        }
    }

    /**
     * Shared callback, added in initData and removed in onDestroyView. It receives both the local
     * list and server search results.
     */
    private ChatControllerCallBack mChatControllerCallBack = new ChatControllerCallBack() {
        @Override
        public void listLocalConversationSuccess(ChatAccount account, List<Conversation> list) {
            // Re-reads the default account before comparing, so mAccount follows whichever account
            // is currently the default.
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                mLocalConversationList = list;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void searchConversationSuccess(ChatAccount account, final List<Conversation> chatList) {
            // A reply that arrives after the fragment was detached is dropped, because getString
            // and the view fields need an attached fragment.
            if (!isAdded()) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty server result shows the same no-data message as an empty
                    // local search.
                    if (chatList != null && chatList.size() > 0) {
                        mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_HIDE);
                        mAdapter.setDatas(chatList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mLoadingLayout.setLoadingType(MyLoadingLayout.TYPE_NO_DATA);
                        mLoadingLayout.setNoDataContent(getString(R.string.search_no_data));
                    }
                }
            });
        }
    };
}
