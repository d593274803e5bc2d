/*
 * Shows one conversation as a scrolling message list and turns user actions on it into controller
 * calls. initData registers mChatCallback with the chat controller, asks for the receiver's title,
 * and requests the newest page both from local storage and from server sync. The controller
 * reports back through mChatCallback, which drops events for other accounts or conversations,
 * updates the adapter on the UI thread and moves the list. Pull-to-refresh asks for older pages
 * anchored at the oldest shown message, while messages that arrive when the user is scrolled up
 * are collected behind a banner instead of jumping the list. Transcript mode is switched off
 * around changes that must not scroll and restored to always-scroll after a short delay;
 * onDestroyView unregisters the callback.
 */
package net.cynefen.ares.chat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.chat.ChatNotificationManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.callback.HandleImageCallback;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatHelpMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.ChatViewExpandBean;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;
import net.cynefen.ares.chat.ui.activity.ChattingActivity;
import net.cynefen.ares.chat.ui.activity.GroupMembersActivity;
import net.cynefen.ares.chat.ui.adapter.ChattingViewAdapter;
import net.cynefen.ares.chat.ui.base.BaseChattingFragment;
import net.cynefen.ares.chat.ui.view.ChattingView;
import net.cynefen.ares.chat.util.ShakeAnimUtil;
import net.cynefen.ares.framework.log.LogCollector;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.log.XlogApi;
import net.cynefen.ares.framework.util.CommonUtil;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.util.PermissionsUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.photopicker.PhotoPick;
import net.cynefen.photopicker.entity.Photo;
import net.cynefen.uitools.ToastUtil;

/**
 * chating fragment
 */
public class ChattingListFragment extends BaseChattingFragment {

    /**
     * Log tag for this fragment.
     */
    protected static final String TAG = "ChattingListFragment";

    /**
     * messages received while the list is not at the bottom
     */

    private List<ChatMessage> mNewMesssageList;

    /**
     * Is load more message
     */
    protected boolean isLoadMore = false;

    /**
     * Intent extra read in onActivityResult for the display name chosen in the group member
     * picker.
     */
    public static final String EXTRA_USER_NAME = "username";

    /**
     * Intent extra read in onActivityResult for the email chosen in the group member picker;
     * inputAtUsername compares it with the account's own email.
     */
    public static final String EXTRA_USER_EMAIL = "userEmail";


    /**
     * Adapter row count just before an older page is requested. After the page arrives, the
     * difference between the new count and this value is the index of the first row that was
     * already on screen.
     */
    private int showedMsgCount;

    /**
     * Number of messages requested per page, both for local loads and for server sync.
     */
    private int pageCount = 30;

    /**
     * Sync id passed to the local loader. It starts at 0 for the first page, and loadingMore sets
     * it from the oldest shown message so the next page continues from there.
     */
    private long mSyncId = 0;
    /**
     * Output file for the camera, created before the camera is launched and read back in
     * onActivityResult for REQUEST_CODE_CAMERA.
     */
    protected File cameraFile;

    /**
     * Group name from the last title lookup. deleteGroupSuccess reuses it to redraw the title
     * without the settings action.
     */
    private String mGroupName;

    /**
     * One-shot guard: the pending forwarded message is sent only after the first successful page
     * load, and never again for later pages.
     */
    private boolean isAlreadyFoword = true;


    /**
     * Single listener for every controller result about this screen. Any callback that touches
     * views first checks isAdded and posts its work with runOnUiThread, which runs at once when
     * already on the UI thread.
     */
    private ChatControllerCallBack mChatCallback = new ChatControllerCallBack() {

        /**
         * Start request data
         */
        @Override
        public void loadChatMessageListStart() {
            // The spinner is shown only when the list is still empty. A refresh of a list that is
            // already showing messages stays silent.
            if (mChattingView.getMessageAdapter().getChatMessagesList().size() == 0) {
                setSwipeRefresh(true);
            }
        }

        /**
         * Load data successfully
         *
         * @param chatMessagesList chat message list
         * @param isLoadMore       is load more
         */
        @Override
        public void loadChatMessageListSuccess(final List<ChatMessage> chatMessagesList,
                                               final boolean isLoadMore) {
            // The fragment may already be detached when a load finishes, so the result is dropped
            // to avoid touching views that are gone.
            if (!isAdded()) {
                return;
            }
            setSwipeRefresh(false);
            if (chatMessagesList != null && chatMessagesList.size() > 0) {
                // A fresh page (the local one, then the synced one) replaces the list; an older
                // page goes above it.
                mChattingView.getMessageAdapter().setChatMessagesList(chatMessagesList, !isLoadMore);
                // Older page: keep the user's place. For example, 30 rows were shown and 30 older
                // ones are added, giving 60 rows; scrolling to 60 - 30 = 30 puts the previously
                // first message back at the top.
                if (ChattingListFragment.this.isLoadMore) {
                    scrollToPosition(mChattingView.getMessageAdapter().getCount() - showedMsgCount);
                    ChattingListFragment.this.isLoadMore = false;
                } else {
                    scrollToBottom();
                }
            } else {
                // An empty answer to a load-more request means the history is exhausted. An empty
                // answer to the first load shows nothing.
                if (ChattingListFragment.this.isLoadMore) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                ToastUtil.showToast(mActivity, R.string.no_more_messages);
                            }
                        }
                    });
                }
            }
            // A message handed over for forwarding is sent once the conversation has loaded, so it
            // appears after the existing history. It runs even if this load returned no rows.
            if (mChatFowordMessage != null && isAlreadyFoword) {
                isAlreadyFoword = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        forwardMessage(mChatFowordMessage);
                    }
                });
            }
        }

        /**
         * Load data failed
         */
        @Override
        public void loadChatMessageListFailed() {
            setSwipeRefresh(false);
        }

        /**
         * Send message successfully after update time
         *
         * @param msgUid message uid
         * @param time   message time
         */
        @Override
        public void sendMessageTimeSuccess(final String msgUid, final long time) {
            // Replaces the local time of the sent message with the time reported by the server,
            // found by its uid.
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChattingView.getMessageAdapter().updateMessageTime(msgUid, time);
                    }
                });
            }
        }

        /**
         * Sending is successful
         *
         * @param msgUid message uid
         */
        @Override
        public void sendMessageSuccess(final String msgUid) {
            // Refreshes the stored conversation list so its last-message state matches the new
            // send status.
            mChatController.listLocalConversation(mAccount);
            if (isAdded()) {
                // The adapter's state change is applied here, but the redraw is posted to the UI
                // thread.
                mChattingView.getMessageAdapter().updateMessage(msgUid,
                        ChatSendStatusEnum.SUCCESS);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChattingView.getMessageAdapter().notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void sendMessageFail(final String msgUid) {
            // Same flow as the uid variant: refresh the conversation list, mark the row failed,
            // then redraw on the UI thread.
            mChatController.listLocalConversation(mAccount);
            if (isAdded()) {
                mChattingView.getMessageAdapter().updateMessage(msgUid, ChatSendStatusEnum.FAIL);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChattingView.getMessageAdapter().notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Message send failed
         *
         * @param chatMessage
         */
        @Override
        public void sendMessageFail(final ChatMessage chatMessage) {
            // Unlike the uid variant, this one also updates the attachment state because it has
            // the full message.
            mChatController.listLocalConversation(mAccount);
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChattingView.getMessageAdapter().updateMessage(chatMessage,
                                ChatSendStatusEnum.FAIL);
                        ChatAttachmentMsg chatAttachment = chatMessage.getAttachment();
                        // For an attachment that never finished uploading, this passes 0 and true
                        // for the message's id to the base class's attachment progress setter. It
                        // is skipped when the message has no id yet.
                        if (chatAttachment != null && chatAttachment.getAttachmentState()
                                == ChatAttachmentStateEnum.NO_UPLOAD
                                && chatMessage.getMsgId() != null) {
                            setAttachmentDownloadOrUploadState(chatMessage.getMsgId(), 0, true);
                        }
                    }
                });
            }
        }

        /**
         * Start sending attachment
         *
         * @param msgUid
         */
        @Override
        public void loadAttachmentStart(final String msgUid,
                                        final ChatAttachmentMsg chatAttachment) {
            // Progress, success and failure of an attachment transfer all hand the updated
            // attachment to the adapter. The adapter matches it by message uid.
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChattingView.getMessageAdapter().updateMessage(msgUid, chatAttachment);
                    }
                });
            }
        }


        @Override
        public void deleteGroupSuccess(final String accountUuid, final String groupId) {
            // Reacts only when the deleted group is this conversation and the event belongs to
            // this account. The title loses its settings action and the input bar is hidden, so
            // nothing more can be sent.
            if (isAdded() && groupId.equals(mReceiverId)
                    && accountUuid.equals(mAccount.getUuid())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChatGroupTitle(mGroupName, null);
                        mChatInputMenuBar.setLayoutKeyboardBarVisibility(false);
                    }
                });
            }
        }

        /**
         * Attachment loaded successfully
         *
         * @param msgUid
         */
        @Override
        public void loadAttachmentSuccess(final String msgUid,
                                          final ChatAttachmentMsg chatAttachment) {
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChattingView.getMessageAdapter().updateMessage(msgUid, chatAttachment);
                    }
                });
            }
        }

        /**
         * Send attachment failed
         *
         * @param msgUid
         */
        @Override
        public void loadAttachmentFailed(final String msgUid,
                                         final ChatAttachmentMsg chatAttachment) {
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChattingView.getMessageAdapter().updateMessage(msgUid, chatAttachment);
                    }
                });
            }
        }

        /**
         * Receive the message
         *
         * @param chatMessage
         */
        @Override
        public void chatMessageArrived(final ChatAccount account, final ChatMessage chatMessage) {
            // Messages for other conversations or other accounts are ignored. The account check
            // compares emails.
            if (isAdded()
                    && chatMessage.getConversationId().equals(mReceiverId)
                    && account.getEmail().equals(mAccount.getEmail())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user counts as at the bottom only when the last visible row is the
                        // last message. In that case new messages are shown and the list scrolls;
                        // otherwise they are queued behind the banner.
                        int lastVisiblePosition = mListView.getLastVisiblePosition();
                        ChattingViewAdapter messageAdapter = mChattingView.getMessageAdapter();
                        if (lastVisiblePosition
                                == messageAdapter.getChatMessagesList().size() - 1) {
                            // is send recall message
                            if ((chatMessage.getRecall()
                                    && chatMessage.getMessageType() == ChatMessageTypeEnum.REPEAL)) {
                                messageAdapter.setRecallChatMessages(chatMessage);
                            } else {
                                messageAdapter.setChatMessages(chatMessage);
                                // A shake message also animates the input bar and toolbar.
                                switch (chatMessage.getMessageType()) {
                                    case JITTER:
                                        shakeWindow();
                                        break;
                                }
                            }
                            scrollToBottom();
                        } else {
                            // Auto-scroll is turned off before the append, so a user reading older
                            // messages is not pulled to the bottom.
                            setTranscriptModeDisabled();

                            messageAdapter.setChatMessages(chatMessage);
                            mNewMesssageList.add(chatMessage);
                            mLayoutNewMessage.setVisibility(View.VISIBLE);
                            // The banner summary defaults to the raw content. Media, file,
                            // location and notice messages are replaced by localized placeholder
                            // labels instead.
                            String msgContent = chatMessage.getMessageContent();
                            switch (chatMessage.getMessageType()) {

                                case TEXT:
                                    msgContent = chatMessage.getMessageContent();
                                    break;
                                case IMAGE:
                                    msgContent = mActivity.getString(R.string.msg_img);
                                    break;
                                case SOUND:
                                    msgContent = mActivity.getString(R.string.msg_voice);
                                    break;
                                case FILE:
                                    msgContent = mActivity.getString(R.string.msg_att);
                                    break;
                                case LOCATION:
                                    msgContent = mActivity.getString(R.string.msg_location);
                                    break;
                                case JITTER:
                                    shakeWindow();
                                    msgContent = chatMessage.getMessageContent();
                                    break;
                                case REPEAL:
                                    msgContent = chatMessage.getMessageContent();
                                    break;
                                case NOTICE:
                                    msgContent = mActivity.getString(R.string.msg_notice);
                                    break;
                                case TIPS:
                                    msgContent = chatMessage.getMessageContent();
                                    break;
                            }
                            // Tips, recall and shake messages are shown on the banner without a
                            // sender prefix. Others are shown as nickname, a full-width colon,
                            // then the summary.
                            if (chatMessage.getMessageType() == ChatMessageTypeEnum.TIPS
                                    || chatMessage.getMessageType()
                                    == ChatMessageTypeEnum.REPEAL
                                    || chatMessage.getMessageType()
                                    == ChatMessageTypeEnum.JITTER) {
                                mNewMessageContent.setText(msgContent);
                            } else {
                                mNewMessageContent
                                        .setText(chatMessage.getNickName() + "\uff1a" + msgContent);
                            }
                            // The counter appears only from the second queued message on. With one
                            // message it shows "", with three it shows "3".
                            int count = mNewMesssageList.size();
                            if (count > 1) {
                                mNewMessageCount.setText("" + count);
                            } else {
                                mNewMessageCount.setText("");
                            }
                            // Always-scroll is restored after a short delay, once the list has
                            // stopped reacting to the append.
                            setTranscriptModeScroll();
                        }
                    }
                });
            }
        }

        /**
         * Delete message by msgid
         *
         * @param msgId
         */
        @Override
        public void deleteChatMessageByMsgIdSuccess(final String msgId) {
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter deletes the row first, so the last remaining row can become
                        // the conversation's new last message.
                        ChattingViewAdapter messageAdapter = mChattingView.getMessageAdapter();
                        messageAdapter.deleteChatMessages(msgId);
                        //if is delete last message, need update last message
                        if (messageAdapter.getChatMessagesList() != null && messageAdapter
                                .getChatMessagesList().size() > 0) {
                            // The new last message keeps its own send state in the conversation
                            // summary. When no rows are left, null is passed to clear it.
                            int position = messageAdapter.getChatMessagesList().size() - 1;
                            ChatMessage message = messageAdapter.getChatMessagesList()
                                    .get(position);
                            Conversation conversation = ChatHelper.createLastMessage(message);
                            conversation.setSendState(message.getMessageState());
                            mChatController.updateConversationLastMessage(mAccount, conversation);
                        } else {
                            mChatController.updateConversationLastMessage(mAccount, null);
                        }
                        messageAdapter.notifyDataSetChanged();
                        // Pairs with the setTranscriptModeDisabled call in doDeleteMsg.
                        setTranscriptModeScroll();
                    }
                });
            }
        }

        @Override
        public void deleteChatMessageByMsgIdFailed() {
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(mActivity, getString(R.string.delete_failed));
                    }
                });
            }
        }

        @Override
        public void getReceiverNameSuccess(final String receiverId, final String userNickname,
                                           final boolean isGroupDelete, final ChatTypeEnum chatType) {
            if (receiverId != mReceiverId) {
                return;
            }
            if (isAdded() && mActivity != null) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The title depends on the chat type and, for single chats, on the account
                        // and the receiver.
                        if (chatType == ChatTypeEnum.CHAT_SINGLE) {
                            // Accounts with this guest email suffix get the title without a
                            // settings action. The early return also skips setVoicePlayModle.
                            if (mAccount.getEmail().endsWith("@guest.mail.example")) {
                                setChatSingleTitle(userNickname, mReceiverId, null);
                                return;
                            } else if (mAccount.getEmail().equals(mReceiverId)) {
                                setChatSingleTitle(mContext
                                        .getString(R.string.chat_msg_transfer_assistant), mReceiverId,
                                        getString(R.string.setting));

                            } else {
                                setChatSingleTitle(userNickname, mReceiverId, getString(R.string.setting));

                            }

                        } else if (chatType == ChatTypeEnum.CHAT_GROUP) {
                            // Stored so that a later group deletion can redraw the title with the
                            // same name.
                            mGroupName = userNickname;
                            setChatGroupTitle(userNickname, mActivity.getString(R.string.setting));
                            // A group that no longer exists is shown read-only. There is no
                            // settings action, no input bar, and no pull-to-refresh for older
                            // pages.
                            if (isGroupDelete) {
                                setChatGroupTitle(userNickname, null);
                                mChatInputMenuBar.setLayoutKeyboardBarVisibility(false);
                                swipeRefreshLayout.setEnabled(false);
                            }
                        }
                        // Applies the account's speaker or earpiece setting to voice playback.
                        setVoicePlayModle(mAccount.isSoundPlayWithSpeakerphoneOn());
                    }
                });
            }
        }


        @Override
        public void deleteOrLeaveGroupSuccess(ChatAccount account, GroupCmdEnum gce) {
            // Only the account is compared here, not the group id. A delete or leave reported for
            // this account closes the screen after a toast.
            if (mAccount.getUuid().equals(account.getUuid())
                    ) {
                if (gce == GroupCmdEnum.CMD_DELETE_GROUP) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(mActivity, getString(R.string.delete_group_success));
                            mActivity.finish();
                        }
                    });
                } else if (gce == GroupCmdEnum.CMD_LEAVE_GROUP) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(mActivity, getString(R.string.leave_group_success));
                            mActivity.finish();
                        }
                    });
                }
            }
        }

        @Override
        public void kickedOutMemberSuccess(ChatAccount account, Group group) {
            // Being kicked out is handled like a group deletion, with the same read-only title and
            // hidden input, via the group's id.
            deleteGroupSuccess(account.getUuid(), group.getGid());
        }

        @Override
        public void joinGroupSuccess(ChatAccount account, final Group group) {
            // Rejoining the group restores the settings action and the input bar that
            // deleteGroupSuccess hid.
            if (isAdded() && group.getGid().equals(mReceiverId)
                    && account.getUuid().equals(mAccount.getUuid())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChatGroupTitle(group.getName(), getString(R.string.setting));
                        mChatInputMenuBar.setLayoutKeyboardBarVisibility(true);
                    }
                });
            }
        }

        @Override
        public void cleanAllChatMessageSuccess(ChatAccount account, String receiverId) {
            // Clearing history for this conversation empties the adapter with a new empty list.
            if (account.getUuid().equals(mAccount.getUuid())
                    && receiverId.equals(mReceiverId)) {
                mChattingView.getMessageAdapter().setChatMessages(new ArrayList<ChatMessage>());
            }
        }

        /**
         * Change group name sucessfully
         *
         * @param account      user account infomation
         * @param groupId      group uid
         * @param newGroupName new group name
         */
        @Override
        public void changeGroupNameSuccess(ChatAccount account, String groupId, final String newGroupName) {
            // An empty new name is ignored, so the title never goes blank.
            if (isAdded() && groupId.equals(mReceiverId)
                    && account.getEmail().equals(mAccount.getEmail())
                    && !StringUtils.isEmpty(newGroupName)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setChatGroupTitle(newGroupName, getString(R.string.setting));
                    }
                });
            }
        }

        @Override
        public void addGroupMemberSuccess(ChatAccount account, Group group) {
            if (isAdded() && group.getGid().equals(mReceiverId)
                    && account.getEmail().equals(mAccount.getEmail())) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        }

        @Override
        public void repealChatMessageSuccess(ChatAccount account, String msgUid) {
            // After the recall succeeds, a repeal message for this conversation is built from the
            // recalled uid and sent like any other message.
            ChatMessage msg = ChatHelper.createRepealMessage(mReceiverId, mAccount.getEmail(), msgUid);
            sendMessage(msg);
        }

        @Override
        public void repealChatMessageFailed(ChatAccount account) {
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(mActivity, getString(R.string.recall_failed));
                    }
                });
            }
        }
    };

    @Override
    protected int getLayoutId() {
        // Layout inflated by the base fragment.
        return R.layout.fragment_chat;
    }


    /**
     * Initialize data, get signle or group information
     */
    @Override
    public void initData() {
        // The base class must set up the account, receiver, views and controller first, because
        // everything below uses them.
        super.initData();
        // Registered before any request so that none of the results below are missed.
        // onDestroyView removes it.
        mChatController.addCallback(mChatCallback);
        mNewMesssageList = new ArrayList<>();
        // The answer comes back through getReceiverNameSuccess, which sets the title.
        mChatController.getReceiverName(mAccount, mReceiverId, mChatType, mChatCallback);
        // A single chat with the helper account starts with a help message that carries
        // mLoginFailedEmail and the app version name.
        if (mChatType == ChatTypeEnum.CHAT_SINGLE && ChatHelper.isHelperAccount(mReceiverId)) {
            sendHelloMessage(new ChatHelpMsg(mLoginFailedEmail, SystemTool.getAppVersionName(mContext)));
        }
        // Read marks are skipped for the OA chat type and when the caller reported no unread
        // messages.
        if (mChatType != ChatTypeEnum.CHAT_OA && mUnreadCount != 0) {
            mChatController.markAllMessagesAsRead(mAccount, mChatType, mReceiverId, true);
        }
        requestData(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits one second so the list has been re-laid out for the new configuration, then jumps
        // to the end. The jump uses getCount(), one past the last index.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.requestLayout();
                mListView.smoothScrollToPosition(mChattingView.getMessageAdapter().getCount());
                mListView.setSelection(mChattingView.getMessageAdapter().getCount());
            }
        }, 1000);
    }

    /**
     * Initialized listener
     */

    @Override
    public void setListener() {
        // The new-message banner is handled by onClick below.
        mLayoutNewMessage.setOnClickListener(this);
        // Set refresh data callback
        setRefreshLayoutListener();
        // Set list item click listener
        setListItemClickListener();
        // Clears the banner when the user scrolls to the bottom.
        setListViewOnScrollListener();
    }

    /**
     * View click event
     *
     * @param v {@link View}
     */

    @Override
    public void onClick(View v) {
        // Tapping the banner discards the queued messages, hides it and jumps to the newest
        // message.
        if (v.getId() == R.id.layout_new_message) {
            mNewMesssageList.clear();
            mLayoutNewMessage.setVisibility(View.GONE);

            // The selection jumps right away. The posted smooth scroll to the last index, count -
            // 1, runs after the next layout pass so it lands on the final row.
            mListView.setSelection(mChattingView.getMessageAdapter().getCount());
            final int msgCount = mChattingView.getMessageAdapter().getCount() - 1;
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPosition(msgCount);
                    mListView.setSelection(msgCount);
                }
            });
        }
    }

    /**
     * Send message when complete enter message content
     *
     * @param content message content
     */
    @Override
    public void onSendMessage(String content) {
        // The text is read from the input field itself rather than from content, and the field is
        // cleared once the message is handed over.
        sendTextMessage(mChatInputMenuBar.getEtChat().getText().toString());
        mChatInputMenuBar.getEtChat().setText("");
    }

    /**
     * Click the '@' button to check who to '@'
     */
    @Override
    public void actionPickAtUser() {
        // When the base class has set this flag, the flag is cleared and this one call is ignored,
        // so the member picker does not open.
        if (isDraftContentStartAtStr) {
            isDraftContentStartAtStr = false;
            return;
        }
        // Only group chats have members to pick.
        if (mChatType == ChatTypeEnum.CHAT_SINGLE) {
            return;
        }

        // The group is looked up first because the member picker needs it. Its result comes back
        // in onActivityResult under REQUEST_CODE_SELECT_AT_USER.
        mChatController.getChatGroupByGroupUid(mAccount, mReceiverId, new ChatControllerCallBack() {
            @Override
            public void getChatGroupByGroupUidSuccess(ChatAccount account, Group group) {
                if (account.getEmail().equals(mAccount.getEmail())) {
                    // onActivityResult inserts the chosen member.
                    GroupMembersActivity.actionCallGroupMembers(ChattingListFragment.this, group, REQUEST_CODE_SELECT_AT_USER);
                }
            }
        });
    }

    /**
     * Click the extended menu
     */

    @Override
    public void onExtendMenuItemClick(ChatViewExpandBean chatViewExpandBean, View view, int position, long id) {
        String firchVisiableName;
        // Prefix for analytics event names. For example, picking a photo in a group sends
        // "group_chat_add_attachment_pick_photo".
        if(mChatType == ChatTypeEnum.CHAT_SINGLE){
            firchVisiableName = "single_chat_";
        }else{
            firchVisiableName = "group_chat_";
        }
        String idValue = chatViewExpandBean.getId();
        // Item ids "1" to "4" map to actions 0 to 3. Any other id leaves -1, which matches no
        // case, so nothing happens.
        int index = -1;
        switch (idValue) {
            case "1":
                index = 0;
                break;
            case "2":
                index = 1;
                break;
            case "3":
                index = 2;
                break;
            case "4":
                index = 3;
                break;
        }
        switch (index) {
            case 0:
                MobclickAgent.onEvent(mActivity, firchVisiableName+"add_attachment_capture_photo");
                selectPicFromCamera(mAccount.getEmail());
                break;
            case 1:
                MobclickAgent.onEvent(mActivity, firchVisiableName+"add_attachment_pick_photo");
                selectPicFromLocal();
                break;
            case 2:
                MobclickAgent.onEvent(mActivity, firchVisiableName+"add_attachment_pick_file");
                mCurrentCheckPermission = CurrentCheckPermission.CHECK_SDCARD_PERMISSION;
                // The file picker opens in one of two ways: directly when the check returns true,
                // or later through onGranted. A denial does nothing.
                if (PermissionsUtil.checkSdcardPermissions(mActivity, this,
                        isShowMyPermissionsDialog, false, new PermissionsUtil.PermissionsCallback() {
                            @Override
                            public void onGranted(String permission) {
                                actionToFilePickerFragment();
                            }

                            @Override
                            public void onDenied(String permission) {

                            }
                        })) {
                    actionToFilePickerFragment();
                }

                break;
            case 3:
                // Closes the extension menu, then sends the xlog file and the collected log file
                // as attachments to this conversation.
                mChatInputMenuBar.reset();
                sendXlog();
                sendLog();
                break;
        }
    }

    /**
     * Set data for the list
     *
     * @param isRefresh is refresh data
     */
    protected void requestData(boolean isRefresh) {
        // Placeholder anchor carrying only the chat type and conversation id. Long.MAX_VALUE as
        // the time bound makes the local load start from the newest message.
        ChatMessage emptyMsg = new ChatMessage();
        emptyMsg.setChatType(mChatType);
        emptyMsg.setConversationId(mReceiverId);
        mChatController.loadChatMessageWithLastMessage(
                mAccount, emptyMsg, pageCount, Long.MAX_VALUE,
                mChatType, mSyncId, false, mChatCallback);
        // The server sync runs alongside the local load and reports to the same callback. Each
        // page it delivers replaces the list, as noted in loadChatMessageListSuccess.
        mChatController.syncChatMessage(mAccount, mChatType, mReceiverId, pageCount, true,
                Long.MAX_VALUE, 0, true, true, mChatCallback);
    }

    /**
     * Save the draft and finish the activity on back press
     */

    @Override
    public boolean onBackPressed() {
        // The draft is saved before the activity finishes, so the text typed but not sent is kept.
        // The empty RESULT_OK intent tells the caller the chat was left normally.
        saveChatDraft();
        mActivity.setResult(Activity.RESULT_OK, new Intent());
        if (!mActivity.isFinishing()) {
            mActivity.finish();
        }
        return super.onBackPressed();
    }

    /**
     * At a recipient
     *
     * @param userEmail user email account
     * @param username  Names of persons in groups
     */
    protected void inputAtUsername(String userEmail, String username) {
        // Adds the '@' prefix by default; the three-argument form decides.
        inputAtUsername(userEmail, username, true);
    }

    /**
     * At a recipient
     *
     * @param userEmail user email account
     * @param username  Names of persons in groups
     * @param addAt     is add ‘@’
     */
    protected void inputAtUsername(String userEmail, String username, boolean addAt) {
        // Mentioning oneself is ignored, so nothing is inserted for the account's own email.
        if (mAccount.getEmail().equals(userEmail)) {
            return;
        } else {
            // In the group chat, the person on the avatar is the operation "@" TA
            if (addAt && mChatType == ChatTypeEnum.CHAT_GROUP) {
                mChatInputMenuBar.insertText("@" + username + " ");
            } else {
                // Single chats, and names coming back from the member picker (addAt false), get
                // the bare name followed by a space.
                mChatInputMenuBar.insertText(username + " ");
            }
        }
    }


    /**
     * setRefreshLayoutListener
     */
    protected void setRefreshLayoutListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits 600 ms before checking the position. Older messages are requested only if
                // the first row is visible; any exception thrown by the request stops the spinner.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView.getFirstVisiblePosition() == 0) {
                            try {
                                loadingMore();
                            } catch (Exception e) {
                                setSwipeRefresh(false);
                            }
                        }
                    }
                }, 600);
            }
        });

    }

    /**
     * Requests the page just older than the oldest shown message. The answer arrives in
     * loadChatMessageListSuccess with the isLoadMore flag set.
     */
    private void loadingMore() {
        isLoadMore = true;
        // Recorded before the new rows arrive; used to compute the scroll position afterwards.
        showedMsgCount = mChattingView.getMessageAdapter().getCount();
        // Keeps the list from jumping to the bottom when the older rows are inserted.
        setTranscriptModeDisabled();

        List<ChatMessage> chatMessagesList = mChattingView.getMessageAdapter()
                .getChatMessagesList();
        ChatMessage lastChatMessage = new ChatMessage();
        lastChatMessage.setChatType(mChatType);
        lastChatMessage.setConversationId(mReceiverId);
        long lastMessageTime;
        // The oldest shown message (index 0) supplies both the time bound and the sync id. With an
        // empty list the placeholder is used and the time bound is Long.MAX_VALUE, so the newest
        // page is fetched.
        if (chatMessagesList.size() > 0) {
            lastChatMessage = chatMessagesList.get(0);
            lastMessageTime = lastChatMessage.getTime();
        } else {
            lastMessageTime = Long.MAX_VALUE;
        }
        mSyncId = lastChatMessage.getSyncId();

        mChatController.loadChatMessageWithLastMessage(mAccount, lastChatMessage, pageCount, lastMessageTime,
                mChatType, mSyncId, isLoadMore, mChatCallback);
    }

    /**
     * setListItemClickListener
     */
    protected void setListItemClickListener() {
        mChattingView.setItemClickListener(new ChattingView.ChatViewListItemClickListener() {

            @Override
            public void onUserAvatarClick(String userEmail) {
                // Hidden accounts cannot open contact details.
                if (mAccount.isHideAccount()) {
                    return;
                }
                ChatManager.getInstance().showContactInfoActivity(userEmail);
            }

            @Override
            public void onUserAvatarLongClick(String userEmail, String username) {
                // A long press on an avatar inserts a mention of that person, with the '@' prefix
                // in group chats.
                inputAtUsername(userEmail, username);
            }

            @Override
            public void onResendClick(final ChatMessage message) {
                if (!isAdded()) {
                    return;
                }
                // Without a network connection a dialog is shown instead of the resend
                // confirmation.
                if (!NetUtil.isActive(getActivity())) {
                    mDialogHelper.showNoConnectedDialog(getActivity());
                    return;
                }
                showResendMessageDialog(message);
            }

            @Override
            public void onBubbleLongClick(final ChatMessage message) {
                if (!isAdded()) {
                    return;
                }
                showBubbleLongClickDailog(message);
            }


            @Override
            public boolean onBubbleClick(ChatMessage message) {
                // Returns false, so bubble taps are left to the default handling.
                return false;
            }
        });
    }

    /**
     * Builds the long-press menu from resource arrays and dispatches the chosen item by its label
     * text. The array entries must therefore match the dialog_label strings compared below.
     */
    private void showBubbleLongClickDailog(final ChatMessage message) {
        ChatMessageTypeEnum messageType = message.getMessageType();
        // Long press menu
        CharSequence[] strTextArr = null;
        // Sent messages get menus that include recall; received messages use the _no_recall
        // arrays.
        if (ChatDirectEnum.SEND == message.getDirect()) {
            if (messageType == ChatMessageTypeEnum.TEXT) {
                strTextArr = getResources().getTextArray(R.array.chat_text_msg_long_press_menu);
            } else if (messageType == ChatMessageTypeEnum.SOUND) {
                // A voice message offers the opposite of the current playback route: earphone
                // while the speaker is on, speaker otherwise.
                if (mAccount.isSoundPlayWithSpeakerphoneOn()) {
                    strTextArr = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_set_earphone);
                } else {
                    strTextArr = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_set_megaphone);
                }
            } else {
                strTextArr = getResources().getTextArray(R.array.chat_other_msg_long_press_menu);
            }
        } else {
            if (messageType == ChatMessageTypeEnum.TEXT) {
                strTextArr = getResources().getTextArray(R.array.chat_text_msg_long_press_menu_no_recall);
            } else if (messageType == ChatMessageTypeEnum.SOUND) {
                if (mAccount.isSoundPlayWithSpeakerphoneOn()) {
                    strTextArr = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_recall_set_earphone);
                } else {
                    strTextArr = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_recall_set_megaphone);
                }
            } else {
                strTextArr = getResources().getTextArray(R.array.chat_other_msg_long_press_menu_no_recall);
            }
        }

        // A hidden account overrides both choices above with the _no_forward arrays, whatever the
        // message direction.
        if (mAccount.isHideAccount()) {
            if (messageType == ChatMessageTypeEnum.TEXT) {
                strTextArr = getResources().getTextArray(R.array.chat_text_msg_long_press_menu_no_forward);
            } else if (messageType == ChatMessageTypeEnum.SOUND) {
                if (mAccount.isSoundPlayWithSpeakerphoneOn()) {
                    strTextArr = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_forward_set_earphone);
                } else {
                    strTextArr = getResources().getTextArray(R.array.chat_voice_msg_long_press_menu_no_forward_set_megaphone);
                }
            } else {
                strTextArr = getResources().getTextArray(R.array.chat_other_msg_long_press_menu_no_forward);
            }
        }
        DialogHelper.getInstance().showListMenuDialog(mActivity, strTextArr,
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog,
                                            View itemView, int position, CharSequence text) {
                        // The same message type decides which label set is expected, so a label is
                        // acted on only within its type's branch.
                        ChatMessageTypeEnum messageType = message.getMessageType();
                        if (messageType == ChatMessageTypeEnum.TEXT) {
                            if (text.equals(getString(R.string.dialog_label_copy))) {
                                doCopyMsg(message);
                            } else if (text.equals(getString(R.string.dialog_label_forward))) {
                                doForwardMsg(message);
                            } else if (text.equals(getString(R.string.dialog_label_collection))) {
                                ToastUtil.showToast(mActivity, text + ",开发中...");
                            } else if (text.equals(getString(R.string.dialog_label_get_back))) {
                                doRepeal(message);
                            } else if (text.equals(getString(R.string.dialog_label_delete))) {
                                doDeleteMsg(message);
                            }
                        } else if (messageType == ChatMessageTypeEnum.SOUND) {
                            if (text.equals(getString(R.string.dialog_label_megaphone))) {
                                // Switches voice playback to the speaker and applies it at once.
                                mAccount.setSoundPlayWithSpeakerphoneOn(true);
                                setVoicePlayModle(mAccount.isSoundPlayWithSpeakerphoneOn());
                            } else if (text.equals(getString(R.string.dialog_label_earphone))) {
                                mAccount.setSoundPlayWithSpeakerphoneOn(false);
                                setVoicePlayModle(mAccount.isSoundPlayWithSpeakerphoneOn());
                            } else if (text.equals(getString(R.string.dialog_label_collection))) {
                                ToastUtil.showToast(mActivity, text + ",开发中...");
                            } else if (text.equals(getString(R.string.dialog_label_get_back))) {
                                doRepeal(message);
                            } else if (text.equals(getString(R.string.dialog_label_delete))) {
                                doDeleteMsg(message);
                            }
                        } else {
                            if (text.equals(getString(R.string.dialog_label_forward))) {
                                doForwardMsg(message);
                            } else if (text.equals(getString(R.string.dialog_label_collection))) {
                                ToastUtil.showToast(mActivity, text + ",开发中...");
                            } else if (text.equals(getString(R.string.dialog_label_get_back))) {
                                doRepeal(message);
                            } else if (text.equals(getString(R.string.dialog_label_delete))) {

                                // For other message types, any attachment transfer is stopped
                                // first. The state is set back to NO_UPLOAD, the checksum is
                                // cleared and the upload is cancelled, and only then is the local
                                // message deleted.
                                ChatAttachmentMsg attMessage = message.getAttachment();
                                if (attMessage != null) {
                                    // Upload failed, then abort upload
                                    attMessage.setAttachmentState(ChatAttachmentStateEnum.NO_UPLOAD);
                                    attMessage.setAttachmentChecksum(null);
                                    mChatController.cancelUploadFile(mAccount, attMessage);
                                }
                                //delete local message
                                doDeleteMsg(message);
                            }
                        }
                    }
                });
    }

    /**
     * Hands the message to ChatManager for forwarding and closes this chat.
     */
    private void doForwardMsg(ChatMessage message) {
        MobclickAgent.onEvent(mActivity, "message_forward");
        ChatManager.getInstance().forwardMessage(message);
        mActivity.finish();
    }

    private void doDeleteMsg(ChatMessage message) {
        // Auto-scroll is turned off while the row is removed; the success callback turns it back
        // on.
        setTranscriptModeDisabled();
        mChatController.deleteChatMessageByMsgId(
                mAccount, message.getMsgId());
        MobclickAgent.onEvent(mActivity, "message_delete");
    }

    private void doRepeal(ChatMessage message) {
        if (!NetUtil.isActive(getActivity())) {
            mDialogHelper.showNoConnectedDialog(getActivity());
            return;
        }

        // Age of the message in milliseconds, measured against server time rather than the device
        // clock.
        long time = ChatHelper.getRealServerTime() - message.getTime();
        // only allow to repeal messages sent within the last 2 minutes
        if (time <= 2 * 60L * 1000L) {
            mChatController.repealChatMessage(mAccount, message);
            MobclickAgent.onEvent(mActivity, "message_repeal");
        } else {
            ToastUtil.showToast(mActivity, getString(R.string.recall_pass_2s));
        }
    }

    private void doCopyMsg(ChatMessage message) {
        // Copies the message text to the clipboard held by the base class.
        clipboard.setText(message.getMessageContent());
        ToastUtil.showToast(getContext(), getString(R.string.copy_success));
    }

    /**
     * setListViewOnScrollListener
     */
    private void setListViewOnScrollListener() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The banner is cleared only when scrolling stops on the last row and the first
                // row is not visible. A list short enough to show its first and last rows together
                // never clears it this way.
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getFirstVisiblePosition() != 0
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    mNewMesssageList.clear();
                    mLayoutNewMessage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAccount != null) {
            // Opening this chat resets the notifications held for this account.
            ChatNotificationManager.getInstance(getActivity()).reset(mAccount);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addCallback in initData, so controller results stop reaching views that are
        // gone.
        mChatController.removeCallback(mChatCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handle results of the camera, photo picker, file picker and member picker
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) {  // Execute after taking a photo
                // The camera result carries no data; the photo is read from cameraFile, which was
                // prepared before launch.
                if (cameraFile != null && cameraFile.exists()) {
                    final String currentcameraFilePath = cameraFile.getAbsolutePath();
                    if (currentcameraFilePath == null || currentcameraFilePath.equals("null")) {
                        toastFileNofound();
                        return;
                    }
                    // The image is processed with the full-image flag set to true. On success the
                    // result is sent on the UI thread; on failure nothing happens.
                    mChatController.handleSendImage(mAccount, currentcameraFilePath, true, new HandleImageCallback() {
                        @Override
                        public void success(final String outFile) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendAttachmentMessage(createAttachment(new File(outFile), outFile, ChatMessageTypeEnum.IMAGE));
                                }
                            });
                        }

                        @Override
                        public void fail() {

                        }
                    });
                }
            } else if (requestCode == REQUEST_CODE_LOCAL) {
                // Each selected photo is processed separately, using its own full-image flag, and
                // sent as its own message. The picker allows up to 6.
                List<Photo> list = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
                if (list != null && list.size() > 0) {
                    for (Photo photo : list) {
                        mChatController.handleSendImage(mAccount, photo.getPath(), photo.isFullImage(), new HandleImageCallback() {
                            @Override
                            public void success(final String outFile) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The processed path is parsed as a Uri and resolved by
                                        // sendPictureByUri.
                                        sendPictureByUri(Uri.parse(outFile));
                                    }
                                });

                            }

                            @Override
                            public void fail() {

                            }
                        });
                    }
                }
            } else if (requestCode == REQUEST_CODE_FILE_PICKER) {
                // Each chosen path is sent as a separate file attachment.
                String[] files = data.getStringArrayExtra("file_chooses");
                for (String file : files) {
                    File f = new File(file);
                    sendAttachmentMessage(createAttachment(f, f.getAbsolutePath(), ChatMessageTypeEnum.FILE));
                }
            } else if (requestCode == REQUEST_CODE_SELECT_AT_USER) { // Select group member to @
                // The member picker's result inserts the chosen name without an extra '@'.
                if (data != null) {
                    inputAtUsername(data.getStringExtra(EXTRA_USER_EMAIL),
                            data.getStringExtra(EXTRA_USER_NAME), false);
                }
            }

        }

    }

    /**
     * Tries to resolve the Uri through the media store's data column first. When the query returns
     * no cursor, the Uri string is treated as a file path, and a missing file shows a toast.
     */
    protected void sendPictureByUri(Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = mActivity.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        if (cursor != null) {
            // The first row is read; a null path or the literal text "null" counts as not found.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            if (picturePath == null || picturePath.equals("null")) {
                toastFileNofound();
                return;
            }
            sendAttachmentMessage(createAttachment(new File(picturePath), picturePath, ChatMessageTypeEnum.IMAGE));
        } else {
            File file = new File(selectedImage.toString());
            if (!file.exists()) {
                toastFileNofound();
                return;
            }
            sendAttachmentMessage(createAttachment(file, file.getAbsolutePath(), ChatMessageTypeEnum.IMAGE));
        }
    }

    private void toastFileNofound() {
        ToastUtil.showToast(mActivity, R.string.cant_find_pictures);
    }

    /**
     * Select the picture from the camera
     */
    protected void selectPicFromCamera(String cameraMessage) {
        // Without external storage there is nowhere to save the photo, so a toast is shown and the
        // camera is not opened.
        if (!CommonUtil.isExitsSdcard()) {
            ToastUtil.showToast(mActivity, R.string.sd_card_does_not_exist);
            return;
        }
        if (Build.VERSION.SDK_INT < 24) {
            // The file name is "JPEG_" followed by the time in yyyyMMdd_HHmmss, inside the
            // account's chat image directory, which is created if missing.
            String fileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date());
            cameraFile = new File(PathUtil.getInstance().getChatImageDir(mActivity, mAccount.getUuid())
                    , fileName + ".jpg");
            cameraFile.getParentFile().mkdirs();
            startActivityForResult(
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(cameraFile)),
                    REQUEST_CODE_CAMERA);
        } else {
            try {
                takePhotoIntent();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Specific camera photo operation
     */
    private void takePhotoIntent() throws IOException {
        // Builds a camera intent that writes into a new temp file in the public DCIM/Camera
        // directory. It returns silently if no camera app exists or the file cannot be created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // get the package name of the default camera
        if (!(takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null)) {
            return;
        }
        // store photo file
        try {
            cameraFile = createImageFile();
            cameraFile.getParentFile().mkdirs();
        } catch (IOException ex) {
            // create file failed
            MLog.e("photofile part", "Error: " + ex);
            return;

        }
        if (!(cameraFile != null)) {
            return;
        }

        Uri fileUri;
        // get photo file uri
        if (Build.VERSION.SDK_INT >= 24) {
            fileUri = getFileProvider(cameraFile);
        } else {
            fileUri = Uri.fromFile(cameraFile);
        }
        // grant permission
        if (Build.VERSION.SDK_INT >= 21) {
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // On API 19 and below, the intent flags do not carry over to the EXTRA_OUTPUT Uri. Each
        // app that can handle the intent is therefore granted access explicitly.
        if (Build.VERSION.SDK_INT <= 19) {
            List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(takePictureIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, fileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // send intent to camera app
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
        // remove photo authorization
        if (Build.VERSION.SDK_INT <= 19) {
            // Read access is revoked right after the launch on these older versions.
            mActivity.revokeUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }


    /**
     * The authority string must match a FileProvider declared in the app manifest, or
     * getUriForFile throws. Below API 24 a plain file Uri is returned.
     */
    private Uri getFileProvider(File cameraFile) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= 24) {
            fileUri = FileProvider.getUriForFile(mContext,
                    "net.cynefen.file.provider",
                    cameraFile);
        } else {
            fileUri = Uri.fromFile(cameraFile);
        }
        return fileUri;
    }

    /**
     * create image file name
     *
     * @return file
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // createTempFile appends a random number to the "JPEG_<time>_" prefix, so two photos taken
        // in the same second get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File file = File.createTempFile(imageFileName, ".jpg", storageDir);
        return file;

    }

    /**
     * select picture from local photo album
     */
    protected void selectPicFromLocal() {
        // Opens the photo picker for up to 6 photos; the result arrives under REQUEST_CODE_LOCAL.
        PhotoPick.trigerPhotoPicker(this, REQUEST_CODE_LOCAL, 6, true);
    }


    protected void showResendMessageDialog(final ChatMessage message) {
        final String title = getString(R.string.dialog_tips);
        final String content = getString(R.string.dialog_confirm_resend);
        final String positiveText = getString(R.string.sure);
        final String negativeText = getString(R.string.dialog_cancel);
        mDialogHelper.showDialog(mActivity,
                title,
                content,
                positiveText,
                negativeText,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The message is flagged as a resend before being sent again, so it can be
                        // told apart from a new one.
                        message.setResend(true);
                        sendMessage(message);
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * forward message
     *
     * @param msg
     */
    protected void forwardMessage(ChatMessage msg) {
        // Only text, image and file messages are forwarded; any other type is ignored.
        ChatMessageTypeEnum messageType = msg.getMessageType();
        switch (messageType) {
            case TEXT:
                String content = msg.getMessageContent();
                // Empty text is not forwarded.
                if (!StringUtils.isEmpty(content)) {
                    sendTextMessage(content);
                }
                break;
            case IMAGE:
            case FILE:
                ChatAttachmentMsg attmsg = msg.getAttachment();
                final String objectKey = attmsg.getAttachmentOSSObjectKey();
                // A key for a thumbnail is cut back to the part before the first underscore, so
                // "abc_small" becomes "abc" and the full-size object is referenced.
                if (objectKey != null && objectKey.endsWith("_small")) {
                    attmsg.setAttachmentOSSObjectKey(objectKey.split("_")[0]);
                }
                // A new outgoing message reuses the original attachment, keeps its type and is
                // flagged as forwarded.
                ChatMessage tcmsg = ChatHelper.createAttachmentSendMessage(
                        mReceiverId, mAccount.getEmail(), attmsg);
                tcmsg.setMessageType(messageType);
                tcmsg.setForward(true);
                sendMessage(tcmsg);
                break;
        }
    }

    /**
     * Restores always-scroll after a 200 ms delay on a separate thread. The list keeps its
     * position during that interval, then follows new rows to the bottom.
     */
    public void setTranscriptModeScroll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        }).start();
    }

    /**
     * Stops the list from scrolling to the bottom when its data changes. It is used before loading
     * older pages, before deleting, and before appending while the user is scrolled up.
     */
    public void setTranscriptModeDisabled() {
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    }

    /**
     * Packages the app's log directory and, when the file has been created, sends it to this
     * conversation as a file attachment; on failure a toast is shown.
     */
    private void sendLog() {
        LogCollector.getInstance().sendLog(PathUtil.getInstance().getLogDir(getActivity()),
                new LogCollector.CreateLogListener() {
                    @Override
                    public void createLogFileSuccess(File file) {
                        sendAttachmentMessage(createAttachment(file, file.getPath(), ChatMessageTypeEnum.FILE));
                    }

                    @Override
                    public void createLogFileFailed() {
                        ToastUtil.showToast(mActivity, "发送日志失败");
                    }

                    @Override
                    public void createLogFileStart() {

                    }
                });
    }

    private void sendXlog(){
        // Sends the generated xlog file as an attachment only when it exists on disk.
        File file = XlogApi.generateXlog(getActivity());
        if(file.exists()){
            sendAttachmentMessage(createAttachment(file, file.getPath(), ChatMessageTypeEnum.FILE));
        }
    }

    /**
     * Shakes the input bar and, if present, the host activity's toolbar for 1200 ms. The cast
     * requires the host to be a ChattingActivity.
     */
    private void shakeWindow() {
        ShakeAnimUtil shakeAnim = new ShakeAnimUtil();
        shakeAnim.setDuration(1200);
        mChatInputMenuBar.startAnimation(shakeAnim);
        ChattingActivity activity = (ChattingActivity) mActivity;
        if (activity != null && activity.mToolbar != null) {
            activity.mToolbar.startAnimation(shakeAnim);
        }

    }

}
