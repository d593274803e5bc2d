/*
 * Base chat screen fragment that wires the message list, the input bar with its emoticon panel and
 * the press-to-talk recorder, then turns user input into outgoing ChatMessage objects. Arguments
 * are read in decodeArguments, and initView depends on them: it passes mChatType to the list and
 * reads mReceiverId and the draft text. Every kind of message (text, hello, location, attachment,
 * voice) is funnelled through sendMessage, which stamps chat type, send state and a non-decreasing
 * timestamp, shows it in the adapter, scrolls and hands it to ChatController. Attachment upload
 * progress comes back by message id and is drawn only on rows currently on screen. Permission
 * flows record which check was started in mCurrentCheckPermission so that onActivityResult resumes
 * only that action after the user returns from the settings screen.
 */
package net.cynefen.ares.chat.ui.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatHelpMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.activity.DispalyFragmentWithBackBtnActivity;
import net.cynefen.ares.chat.ui.activity.DisplayFragmentWithBackBtnEnum;
import net.cynefen.ares.chat.ui.view.ChatVoiceRecorderView;
import net.cynefen.ares.chat.ui.view.ChattingView;
import net.cynefen.ares.chat.ui.view.ChattingViewExtendMenuGridView;
import net.cynefen.ares.chat.ui.view.ProgressImageView;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.listener.FragmentListener;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.MiuiPermisionUtil;
import net.cynefen.ares.framework.util.MiuiRomUtils;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.PermissionsUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.NumberProgressBar;
import net.cynefen.chat.keyboard.ChatKeyboardManager;
import net.cynefen.chat.keyboard.constant.KeyboardContants;
import net.cynefen.chat.keyboard.interfaces.EmoticonClickListener;
import net.cynefen.chat.keyboard.model.EmojiBean;
import net.cynefen.chat.keyboard.model.EmoticonEntity;
import net.cynefen.chat.keyboard.view.ChatInputMenuBar;
import net.cynefen.chat.keyboard.view.EmoticonsEditText;
import net.cynefen.chat.keyboard.view.FuncLayout;
import net.cynefen.filepicker.model.FilePickerParam;
import net.cynefen.uitools.ToastUtil;

/**
 * 聊天基本codes
 */
public abstract class BaseChattingFragment extends BaseFragment implements FuncLayout.OnFuncKeyBoardListener, EmoticonClickListener, ChattingViewExtendMenuGridView.ChattingViewExtendMenuItemClickListener, ChatInputMenuBar.ChatInputMenuBarListener {

    /**
     * Request codes handed to showSimpleBackForResult; this class itself only reacts to
     * PermissionsUtil.REQUEST_APP_SETTINGS in onActivityResult and passes every code on to super.
     */
    protected static final int REQUEST_CODE_MAP = 1;

    protected static final int REQUEST_CODE_CAMERA = 2;

    protected static final int REQUEST_CODE_LOCAL = 3;

    protected static final int REQUEST_CODE_FILE_PICKER = 4;

    protected static final int REQUEST_CODE_SELECT_AT_USER = 5;


    /**
     * Message read from the "forward_chat_message" argument; it is only stored here.
     */
    protected ChatMessage mChatFowordMessage;

    /**
     * Receives title and voice-mode updates; every use in this class checks it for null first, so
     * a missing listener just skips those updates.
     */
    protected FragmentListener mFragmentListener;

    /**
     * Set in initData; the send and draft methods dereference it without a null check, so they
     * need initData to have run.
     */
    protected ChatController mChatController;

    /**
     * Default account fetched in initView; its email is used as the sender of text, hello,
     * attachment and voice messages.
     */
    protected ChatAccount mAccount;

    protected Bundle fragmentArgs;

    protected InputMethodManager inputManager;

    protected ClipboardManager clipboard;

    /**
     * Only CHAT_GROUP is treated as a group in sendMessage; any other value, including null, sends
     * as CHAT_SINGLE.
     */
    protected ChatTypeEnum mChatType;

    protected String mReceiverId;

    protected String mLoginFailedEmail;

    protected DialogHelper mDialogHelper;

    protected ChatInputMenuBar mChatInputMenuBar;

    protected RelativeLayout mLayoutNewMessage;

    protected TextView mNewMessageContent;

    protected TextView mNewMessageCount;

    protected ChattingView mChattingView;

    protected ListView mListView;

    protected SwipeRefreshLayout swipeRefreshLayout;

    protected ChatVoiceRecorderView voiceRecorderView;

    /**
     * Unread count from the arguments, 0 when absent.
     */
    protected int mUnreadCount;

    /**
     * Which permission flow was started last; onActivityResult resumes an action only when both
     * the permission is now held and this value names that flow.
     */
    protected CurrentCheckPermission mCurrentCheckPermission;

    /**
     * Draft text from the "draft_content" argument, applied once by setDraftContent.
     */
    private String mDraftContent;

    /**
     * True only when the draft is exactly the single character "@".
     */
    protected boolean isDraftContentStartAtStr=false;


    /**
     * Looks up the views, styles the pull-to-refresh control and then builds list and input bar in
     * a fixed order: mAccount must be loaded before initChattingList uses it, and the keyboard bar
     * must be set up before the apps panel and the draft text are put into it.
     */
    @Override
    public void initView(View contentView) {
        voiceRecorderView = (ChatVoiceRecorderView) contentView.findViewById(R.id.voice_recorder);
        mChatInputMenuBar =  (ChatInputMenuBar) contentView.findViewById(R.id.keyboardView);
        mLayoutNewMessage = (RelativeLayout) contentView.findViewById(R.id.layout_new_message);
        mNewMessageContent = (TextView) contentView.findViewById(R.id.textView_message_content);
        mNewMessageCount = (TextView) contentView.findViewById(R.id.textView_message_count);
        mChattingView = (ChattingView) contentView.findViewById(R.id.message_list);
        mListView = mChattingView.getListView();
        swipeRefreshLayout = mChattingView.getSwipeRefreshLayout();
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        // Pull distance of 100 (pixels) before a refresh fires.
        swipeRefreshLayout.setDistanceToTriggerSync(100);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Keeps the soft keyboard hidden when the screen opens; the input bar shows it on demand.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
        initChattingList();
        initEmoticonsKeyBoardBar();
        // Whether the receiver is the helper account decides how the extend menu grid is built.
        boolean helperAccount = ChatHelper.isHelperAccount(mReceiverId);
        // eyou系统消息需要隐藏发送图片入口
        mChatInputMenuBar.addAppsFuncView(new ChattingViewExtendMenuGridView(getActivity(), helperAccount, this));
        // Scrolling on every resize of the edit box keeps the newest message visible as the text
        // grows to more lines or the box shrinks.
        mChatInputMenuBar.getEtChat().setOnSizeChangedListener(new EmoticonsEditText.OnSizeChangedListener() {

            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                scrollToBottom();
            }
        });
        setButtomBarMenu();
        // Runs last so the text lands in an edit box that already has its emoticon handling
        // installed.
        setDraftContent();
    }


    private void setDraftContent() {
        if (mDraftContent != null) {
            if (mDraftContent.length() == 1 && mDraftContent.startsWith("@")) {
                isDraftContentStartAtStr=true;
            }
        }
        if (!StringUtils.isEmpty(mDraftContent)) {
            mChatInputMenuBar.getEtChat().setText(mDraftContent);
        }
    }


    @Override
    public void initData() {
        // Both are shared instances, so this fragment does not own their lifetime.
        mChatController = ChatController.getInstance(getActivity());
        mDialogHelper = DialogHelper.getInstance();
    }


    /**
     * With no arguments every field keeps its default (null or 0), and later code such as
     * sendMessage then falls back to single chat.
     */
    @Override
    public void decodeArguments() {
        fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            mChatType = (ChatTypeEnum) fragmentArgs.getSerializable("chatType");
            mReceiverId = fragmentArgs.getString("receiver_id");
            mDraftContent = fragmentArgs.getString("draft_content");
            // Defaults to an empty string rather than null when the key is missing.
            mLoginFailedEmail = fragmentArgs.getString("login_falied_email", "");
            // Reads the same Bundle as fragmentArgs, so it is also only reached when arguments
            // exist.
            mChatFowordMessage = (ChatMessage) getArguments().getSerializable("forward_chat_message");
            mUnreadCount = fragmentArgs.getInt("unread_count", 0);
        }
    }


    /**
     * Registers this fragment as the emoticon click target, the panel open/close listener and the
     * input bar listener, so the callbacks overridden below receive those events.
     */
    private void initEmoticonsKeyBoardBar() {
        ChatKeyboardManager.initEmoticonsEditText(mChatInputMenuBar.getEtChat());
        mChatInputMenuBar.setAdapter(ChatKeyboardManager.getCommonAdapter(getActivity(), this));
        mChatInputMenuBar.addOnFuncKeyBoardListener(this);
        mChatInputMenuBar.setChatInputMenuBarListener(this);
    }


    /**
     * Touching the list resets the input bar; returning false leaves the event to the list so
     * scrolling still works.
     */
    protected void initChattingList() {
        mChattingView.init(mAccount, mChatType, null);
        mChattingView.getListView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mChatInputMenuBar.reset();
                return false;
            }
        });
    }

    /**
     * Single chat passes true for the last title flag and keeps the selected subtitle; group chat
     * passes null and false.
     */
    protected void setChatSingleTitle(String title, String selectedSubtitle, String subtitle) {
        if (mFragmentListener != null) {
            mFragmentListener.setTitle(title, selectedSubtitle, subtitle, true);
        }
    }

    protected void setChatGroupTitle(String title, String subtitle) {
        if (mFragmentListener != null) {
            mFragmentListener.setTitle(title, null, subtitle, false);
        }

    }

    /**
     * Logs an on or off analytics event and then passes the inverted flag, so isSwitch true
     * reaches the listener as false; with no listener nothing is logged either.
     */
    protected void setVoicePlayModle(boolean isSwitch) {
        if (mFragmentListener != null) {
            if (isSwitch) {
                MobclickAgent.onEvent(mActivity, "message_set_ear_phone_on");
            } else {
                MobclickAgent.onEvent(mActivity, "message_set_ear_phone_off");
            }
            mFragmentListener.setVoicePlayModle(!isSwitch);
        }
    }

    /**
     * Delete button removes through the keyboard manager; a null item is ignored, big-image clicks
     * do nothing, and otherwise the emoji name or entity content is inserted at the cursor, e.g.
     * cursor at 3 in "abcdef" puts the text between "c" and "d". Items of any other type yield no
     * content and are dropped.
     */
    @Override
    public void onEmoticonClick(Object o, int actionType, boolean isDelBtn) {
        if (isDelBtn) {
            ChatKeyboardManager.delClick(mChatInputMenuBar.getEtChat());
        } else {
            if (o == null) {
                return;
            }
            if (actionType == KeyboardContants.EMOTICON_CLICK_BIGIMAGE) {
                if (o instanceof EmoticonEntity) {
                }
            } else {
                String content = null;
                if (o instanceof EmojiBean) {
                    content = ((EmojiBean) o).getEmojiName();
                } else if (o instanceof EmoticonEntity) {
                    content = ((EmoticonEntity) o).getContent();
                }

                if (TextUtils.isEmpty(content)) {
                    return;
                }
                int index = mChatInputMenuBar.getEtChat().getSelectionStart();
                Editable editable = mChatInputMenuBar.getEtChat().getText();
                editable.insert(index, content);
            }
        }
    }

    /**
     * Opening a function panel shrinks the list, so it scrolls to keep the last message in view.
     */
    @Override
    public void OnFuncPop(int height) {
        scrollToBottom();
    }

    @Override
    public void OnFuncClose() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the input bar so panels are not left open when the screen comes back.
        mChatInputMenuBar.reset();
    }

    /**
     * Skips work when the fragment is detached so mActivity is not touched; notifyDataSetChanged
     * runs first and the scroll is posted to the list, so it happens after the data change is laid
     * out.
     */
    protected void scrollToBottom() {
        if (this.isAdded() == false) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mListView.post(new Runnable() {

                    @Override
                    public void run() {
                        mListView.requestLayout();
                        // Uses the adapter count, one past the last index: with 10 messages the
                        // rows are 0 to 9 and the target is 10.
                        mListView.smoothScrollToPosition(mChattingView.getMessageAdapter().getCount());
                        mListView.setSelection(mChattingView.getMessageAdapter().getCount());
                        mListView.setItemChecked(mChattingView.getMessageAdapter().getCount(), true);
                    }
                });
                mChattingView.getMessageAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Same two-step pattern as scrollToBottom: refresh the adapter, then post the selection so it
     * applies after layout.
     */
    protected void scrollToPosition(final int position) {
        if (this.isAdded() == false) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mListView.post(new Runnable() {

                    @Override
                    public void run() {

                        mListView.setSelection(position);
                    }
                });
                mChattingView.getMessageAdapter().notifyDataSetChanged();
            }
        });
    }


    /**
     * Hello messages are tagged HELLO by the helper, so sendMessage routes them to the help
     * account.
     */
    protected void sendHelloMessage(ChatHelpMsg chatHelpMsg) {
        ChatMessage message = ChatHelper.createHelloMessage(mReceiverId, mAccount.getEmail());
        message.setChatHelpMsg(chatHelpMsg);
        sendMessage(message);
    }

    protected void sendTextMessage(String content) {
        // Empty text is dropped; content must not be null.
        if (content.length() == 0) {
            return;
        }
        ChatMessage message = ChatHelper.createTextSendMessage(mReceiverId, mAccount.getEmail(), content);
        sendMessage(message);
    }

    protected void sendAttachmentMessage(ChatAttachmentMsg attachment) {
        ChatMessage message = ChatHelper.createAttachmentSendMessage(mReceiverId, mAccount.getEmail(), attachment);
        sendMessage(message);
    }

    /**
     * Unlike the other builders, no sender email is passed here.
     */
    protected void sendLocationMessage(double latitude, double longitude, String address) {
        ChatMessage message = ChatHelper.createLocationSendMessage(latitude, longitude, address, mReceiverId);
        sendMessage(message);
    }

    /**
     * Keeps list order by time: if the last message has time 1000 and the new one 990, the new one
     * becomes 1001. Equal or later times and an empty list leave it unchanged.
     */
    public void contrastLastTime(ChatMessage message) {
        List<ChatMessage> messages = mChattingView.getMessageAdapter().getChatMessagesList();
        if (messages.size() != 0) {
            if (messages.get(messages.size() - 1).getTime() > message.getTime()) {
                message.setTime(messages.get(messages.size() - 1).getTime() + 1);
            }
        }
    }

    /**
     * Marks the voice flow as pending, asks PermissionsUtil whether it is already allowed, and on
     * MIUI also checks the ROM-level record switch; if that switch is off, the ask dialog is shown
     * and the voice panel stays closed.
     */
    @Override
    public void checkVoiceRecordPermissions() {
        mCurrentCheckPermission = CurrentCheckPermission.CHECK_VOICE_RECORD_PERMISSION;
        boolean isHaveAllow = PermissionsUtil.checkVoiceRecordPermissions(getActivity(), this,
                isShowMyPermissionsDialog, false, new PermissionsUtil.PermissionsCallback() {
                    @Override
                    public void onGranted(String permission) {
                        mChatInputMenuBar.showVoice();
                    }

                    @Override
                    public void onDenied(String permission) {

                    }
                });

        if (MiuiRomUtils.isMIUI() && isHaveAllow) {
            if (!MiuiPermisionUtil.isAllowFRecordVoice(getActivity())) {
                PermissionsUtil.showAskVoiceRecordPermissionsDialog(getActivity(), this, false);
                return;
            }
        }
        if (isHaveAllow) {
            mChatInputMenuBar.showVoice();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result after returning from the permission settings screen.
        // mCurrentCheckPermission picks which pending action, if any, is resumed.
        if (requestCode == PermissionsUtil.REQUEST_APP_SETTINGS) {
            // The sdcard case only opens the file picker if the sdcard flow was the one started.
            if (PermissionsUtil.isHaveSdcardPermissions(getActivity())
                    && mCurrentCheckPermission == CurrentCheckPermission.CHECK_SDCARD_PERMISSION) {
                ToastUtil.showToast(getActivity(), getString(R.string.have_sdcard_permissions));

                actionToFilePickerFragment();
            }

            if (PermissionsUtil.isHaveVoiceRecordPermissions(getActivity())
                    && mCurrentCheckPermission == CurrentCheckPermission.CHECK_VOICE_RECORD_PERMISSION) {
                // On MIUI the ROM-level switch must also allow recording, otherwise the method
                // returns without a toast or opening the voice panel.
                if (MiuiRomUtils.isMIUI()) {
                    if (!MiuiPermisionUtil.isAllowFRecordVoice(getActivity())) {
                        return;
                    }
                }
                ToastUtil.showToast(getActivity(), getString(R.string.have_record_permissions));
                mChatInputMenuBar.showVoice();
            }
            if (PermissionsUtil.isHaveLocationPermissions(getActivity())
                    && mCurrentCheckPermission == CurrentCheckPermission.CHECK_LOCATION_PERMISSION) {
                ToastUtil.showToast(getActivity(), getString(R.string.have_location_permissions));
                // Location was the pending flow, so the map is opened now that the permission is
                // held.
                actionToBaiduMapFragment();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the map screen for a result under REQUEST_CODE_MAP with no arguments.
     */
    protected void actionToBaiduMapFragment() {
        DispalyFragmentWithBackBtnActivity.showSimpleBackForResult(this, REQUEST_CODE_MAP, DisplayFragmentWithBackBtnEnum.BAIDU_MAP, null);
    }

    /**
     * Builds the picker parameters and opens the file picker for a result under
     * REQUEST_CODE_FILE_PICKER; the param is passed under the "filePickerParam" key.
     */
    protected void actionToFilePickerFragment() {

        FilePickerParam param = new FilePickerParam();
        param.selection_mode = 1;
        param.selection_type = 0;

        // Both helpers mutate the same param before it is put into the Bundle, so they must run
        // before putSerializable.
        filterFile(param);
        setDefaultCatalog(param);

        Bundle args = new Bundle();
        args.putSerializable("filePickerParam", param);
        DispalyFragmentWithBackBtnActivity.showSimpleBackForResult(this, REQUEST_CODE_FILE_PICKER, DisplayFragmentWithBackBtnEnum.FILE_PICKER, args);
    }

    /**
     * Leaves the extension list as null on the picker parameters.
     */
    private void filterFile(FilePickerParam param) {
        param.extensions=null;
    }

    /**
     * Counts comma characters, e.g. "a,b,,c" gives 3; an empty string gives 0.
     */
    private int countCommas(String s) {
        int ans = 0;
        for (char c : s.toCharArray()) {
            if (c == ',') {
                ans++;
            }
        }
        return ans;
    }

    /**
     * Sets the picker's starting root directory to a fixed path.
     */
    private void setDefaultCatalog(FilePickerParam param) {
        // 默认的 sd 根目录
        param.root = new File("/sdcard");
    }

    /**
     * The three flows that can wait on a settings round trip; each value selects one branch of
     * onActivityResult.
     */
    public enum CurrentCheckPermission {
        CHECK_SDCARD_PERMISSION, CHECK_VOICE_RECORD_PERMISSION, CHECK_LOCATION_PERMISSION
    }

    /**
     * Forwards the press-to-talk touch to the recorder with the sender email and returns its
     * result as the touch-handled flag; the callback keeps the hint text in step with the gesture
     * and sends the finished recording.
     */
    @Override
    public boolean onPressToSpeakTouch(View v, MotionEvent event) {
        return voiceRecorderView.onVoiceRecord(v, mAccount.getEmail(), event, new ChatVoiceRecorderView.ChatVoiceRecorderCallback() {
            // Marks the voice flow as pending before checking, so a trip to settings and back
            // resumes it; returning false tells the recorder not to record.
            @Override
            public boolean checkVoicePermissions() {
                mCurrentCheckPermission = CurrentCheckPermission.CHECK_VOICE_RECORD_PERMISSION;

                boolean isHavePermissions = PermissionsUtil.isHaveVoiceRecordPermissions(getActivity());
                if (!isHavePermissions) {
                    showAskVoiceRecordPermissionsDialog();
                    return false;
                }
                return true;
            }

            // On press the hint switches to the release-to-send text.
            @Override
            public void onActionDown() {
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_release_to_send));

            }

            @Override
            public void onActionReleaseToCancel() {
                // Shows the cancel-state hint.
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_voice_cancel_state));
            }

            @Override
            public void onActionMoveUpToCancel() {
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_release_to_send));
            }

            @Override
            public void onActionUp() {
                // After release the hint goes back to the press-to-speak text.
                mChatInputMenuBar.getRecordVoiceTextView().setText(mContext.getString(R.string.chat_message_pressed_to_speak));
            }


            // Logs "single_chat_add_voice" for single chat and "group_chat_add_voice" for any
            // other type, then wraps the recorded file as a SOUND attachment and sends it.
            @Override
            public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
                String eventTip = "";
                if (mChatType == ChatTypeEnum.CHAT_SINGLE) {
                    eventTip = "single_chat_";
                } else {
                    eventTip = "group_chat_";
                }
                MobclickAgent.onEvent(getActivity(), eventTip + "add_voice");
                ChatAttachmentMsg attachment = createSoundAttachment(new File(voiceFilePath), voiceFilePath, voiceTimeLength, ChatMessageTypeEnum.SOUND);
                sendAttachmentMessage(attachment);
            }

        });
    }

    /**
     * The positive button hands off to PermissionsUtil.actionToAppSettings with this fragment;
     * onActivityResult's REQUEST_APP_SETTINGS branch is where a pending flow is resumed. The
     * negative button only dismisses.
     */
    protected void showAskVoiceRecordPermissionsDialog() {
        String title = getString(R.string.dialog_permissions_tips);
        String message = getString(R.string.dialog_permissions_ask_voice_message);
        String positiveText = getString(R.string.dialog_to_set);
        String negativeText = getString(R.string.dialog_cancel);
        MaterialDialog.SingleButtonCallback positiveListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                PermissionsUtil.actionToAppSettings(BaseChattingFragment.this);
            }
        };

        MaterialDialog.SingleButtonCallback negativeListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        };

        mDialogHelper.showDialog(getActivity(), title, message, positiveText, negativeText, positiveListener, negativeListener);

    }

    /**
     * Adds voice details to a plain attachment: duration in seconds, marked as read since it is
     * the sender's own clip, and the whole file read into a byte array in memory.
     */
    protected ChatAttachmentMsg createSoundAttachment(File file, String filePath, int voiceTimeLength, ChatMessageTypeEnum msgType) {
        ChatAttachmentMsg params = ChatHelper.createAttachment(file, filePath, msgType);
        params.setMediaSecond(voiceTimeLength);
        params.setMediaReaded(true);
        params.setFileByteArray(FileUtil.file2ByteArray(file));
        return params;
    }

    protected ChatAttachmentMsg createAttachment(File file, String filePath, ChatMessageTypeEnum msgType) {
        ChatAttachmentMsg params = ChatHelper.createAttachment(file, filePath, msgType);
        return params;
    }

    /**
     * Single path for all outgoing messages: stamp type and INPROGRESS state, align the time with
     * the last listed message, show it, scroll, then dispatch by message type.
     */
    protected void sendMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        if (mChatType == ChatTypeEnum.CHAT_GROUP) {
            message.setChatType(ChatTypeEnum.CHAT_GROUP);
        } else {
            message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        }
        message.setMessageState(ChatSendStatusEnum.INPROGRESS);
        // Must run before the message is added to the adapter so the list stays sorted by time.
        contrastLastTime(message);
        // Deleted messages and REPEAL messages are still sent but never shown in the list.
        if (!message.getDelete() && message.getMessageType() != ChatMessageTypeEnum.REPEAL) {
            mChattingView.getMessageAdapter().setChatMessages(message);
        }
        // Resent messages are already in the list, so the view is not moved.
        if (!message.isResend()) {
            scrollToBottom();
        }
        // The send calls run only while the fragment is attached; when detached the message may
        // still be added to the list but is not dispatched.
        if (isAdded()) {
            // These four types go through the progress-tracking path; HELLO goes to the help
            // account and everything else is saved and sent plainly.
            if (message.getMessageType() == ChatMessageTypeEnum.IMAGE
                    || message.getMessageType() == ChatMessageTypeEnum.FILE
                    || message.getMessageType() == ChatMessageTypeEnum.VIDEO
                    || message.getMessageType() == ChatMessageTypeEnum.MEDIA) {
                sendAttachment(message);
            } else if (message.getMessageType() == ChatMessageTypeEnum.HELLO) {
                mChatController.sendMessageToHelpAccount(mAccount, message);
            } else {
                mChatController.saveMessageToDbAndSend(mAccount, message);
            }
        }
        // Only a warning: the message has already been handed to the controller when the network
        // is down.
        if (!NetUtil.isActive(getActivity())) {
            ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
        }
    }

    /**
     * Rebuilds the File from the local path when only the path is set, then sends with a progress
     * listener; start, cancel and error reset the row to 0, finish sets 100, and callbacks for a
     * message without an id are ignored.
     */
    private void sendAttachment(final ChatMessage message) {
        ChatAttachmentMsg attachment = message.getAttachment();
        if (attachment != null) {
            if (attachment.getFile() == null && attachment.getAttachmentLocalPath() != null) {
                File attachmentFile = new File(attachment.getAttachmentLocalPath());
                attachment.setFile(attachmentFile);
            }
        }
        mChatController.saveMessageToDbAndSend(mAccount, message, new ProgressListener() {

            @Override
            public void onStart(String taskId) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 0, false);
                }
            }

            @Override
            public void onProgress(String taskId, int progress) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), progress, false);
                }
            }

            @Override
            //TODO 考虑失败时候 显示提示或者重发
            public void onFinished(String taskId, ChatAttachmentMsg attachment) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 100, false);
                }
            }

            @Override
            public void onCancle(String taskId) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 0, false);
                }
            }

            @Override
            public void onError(String taskId) {
                if (message.getMsgId() != null) {
                    setAttachmentDownloadOrUploadState(message.getMsgId(), 0, false);
                }
            }
        });


    }

    /**
     * Trims the text first: "  hi  " is saved as "hi" with the flag true, while blank input clears
     * the draft with an empty string and false.
     */
    protected void saveChatDraft() {
        String draft = mChatInputMenuBar.getEtChat().getText().toString().trim();
        if (draft.length() != 0) {
            mChatController.updateChatDraft(mAccount, mReceiverId, draft, true);
        } else {
            mChatController.updateChatDraft(mAccount, mReceiverId, "", false);
        }
    }

    /**
     * Runs on the UI thread and posts to the layout, so callers on any thread can start or stop
     * the refresh indicator; nothing happens when detached.
     */
    protected void setSwipeRefresh(final boolean isRefresh) {
        if (this.isAdded() == false) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        //刷新框下来的时候，并不占据空间，下拉的时候逐渐有空间
                        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, mActivity.getResources().getDisplayMetrics()));
                        // The end offset of 24 dp is converted to pixels, e.g. 48 px at density
                        // 2.0.
                        swipeRefreshLayout.setRefreshing(isRefresh);
                    }
                });
            }
        });
    }

    /**
     * Finds the first IMAGE or FILE message whose id equals msgId and updates its row; other types
     * never match, and msgId must not be null.
     */
    protected void setAttachmentDownloadOrUploadState(String msgId, int progress, boolean isHideProgress) {
        List<ChatMessage> messages = this.mChattingView.getMessageAdapter().getChatMessagesList();

        for (int i = 0; i < messages.size(); i++) {
            final ChatMessage message = messages.get(i);
            ChatMessageTypeEnum messageType = message.getMessageType();
            if ((messageType == ChatMessageTypeEnum.IMAGE || messageType == ChatMessageTypeEnum.FILE)
                    && msgId.equals(message.getMsgId())) {
                final int p = progress;
                // 在 Activity中通过index获取view的方法只适用于带有contentview的fragment，因为更新的
                // view必须在当前的视图范围内，超出视图就不显示进度
                updateAttachmentView(i, message, p, isHideProgress);
                break;
            }
        }
    }

    /**
     * Only rows on screen are updated: the child index is the list index minus the first visible
     * position, e.g. first visible 12 and index 15 gives child 3.
     */
    public void updateAttachmentView(int index, final ChatMessage message, final int progress, final boolean isHideProgress) {

        final ChatMessageTypeEnum messageType = message.getMessageType();
        int start = this.mListView.getFirstVisiblePosition();
        int end = this.mListView.getLastVisiblePosition();
        if (index >= start && index <= end) {
            View contentView = this.mListView.getChildAt(index - start);
            switch (messageType) {
                case IMAGE:
                    final ProgressImageView imageView = (ProgressImageView) contentView.findViewById(R.id.imageView_chatting_picture);
                    // At 100 or more the image view is left as it is; below that the progress is
                    // drawn on the calling thread.
                    if (progress >= 100) {
                        return;
                    } else {
                        imageView.setDrawing(true);
                        imageView.setProgress(progress);
                    }
                    break;
                case FILE:
                    // A detached fragment has no activity to post to, so the update is dropped.
                    if (this.isAdded() == false) {
                        break;
                    }
                    final View itemView = contentView;
                    this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            NumberProgressBar progressBar = (NumberProgressBar) itemView.findViewById(R.id.progress);
                            final TextView textViewStatus = (TextView) itemView.findViewById(R.id.textView_chatting_file_status);
                            final ImageView cancel = (ImageView) itemView.findViewById(R.id.imageView_chatting_file_cancel);

                            // At 100 or more the bar and cancel button are hidden and the success
                            // text is shown; otherwise the hide flag hides the bar and makes
                            // cancel invisible while keeping its space, or else the uploading text
                            // and a 0–100 bar are shown.
                            if (progress >= 100) {
                                progressBar.setVisibility(View.GONE);
                                cancel.setVisibility(View.GONE);
                                textViewStatus.setText(R.string.chatting_file_download_or_upload_success);
                            } else {
                                if (isHideProgress) {
                                    cancel.setVisibility(View.INVISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    cancel.setVisibility(View.VISIBLE);
                                    textViewStatus.setText(R.string.chatting_file_uploading);
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setMax(100);
                                    progressBar.setProgress(progress);
                                }
                            }
                        }
                    });
                    break;

                default:
                    break;
            }

        }
    }

    public FragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.mFragmentListener = fragmentListener;
    }

    /**
     * Lets the hosting screen pass key events to the input bar; the return value says whether it
     * consumed the event.
     */
    public boolean dispatchKeyEventInFullScreen(KeyEvent event) {
        return mChatInputMenuBar.dispatchKeyEventInFullScreen(event);
    }

    private void setButtomBarMenu() {
    }
}
