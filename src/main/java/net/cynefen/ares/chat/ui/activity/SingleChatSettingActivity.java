/*
 * Settings screen for a one-to-one chat, keyed by the other party's email, which arrives as an
 * intent extra. initData reads that email and fills the header from the contact store. It then
 * registers a callback on the shared ChatController and asks it to load the stored chat record;
 * the reply fills mSingleChat and sets the notify and sticked checkboxes. Clicks send notify,
 * sticked and clear-history changes to the controller. The join-group row opens a contact picker,
 * and its result becomes a new chat through ChatHelper.createChatting. The callback registered in
 * initData is removed again in onDestroy.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.SingleChat;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.NetUtil;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.uitools.ToastUtil;

public class SingleChatSettingActivity extends BaseActivity {

    /**
     * Intent extra key; its value is the partner's email, which the rest of the class uses as the
     * chat id.
     */
    private static final String ACTION_SINGLE_CHAT_ID = "single_chat_id";
    /**
     * Request code for the contact picker; onActivityResult only acts on results carrying this
     * code.
     */
    private static final int SINGLE_CHAT_ADD_REQUESTCODE = 0;

    private AvatarCircleView mUserImgHeadImg;
    private TextView mUserNameTv;
    private RelativeLayout mJoinGroupChatLayout;
    private RelativeLayout mNewMessageNotifyLayout;
    private CheckBox mNewMessageNotifyCheckBox;
    private RelativeLayout mSetToTopLayout;
    private CheckBox mSetToTopCheckBox;
    private TextView mLookChatRecordTv;
    private TextView mCleanAllMessageTv;

    /**
     * Null until loadLocalSingleChatInfoSuccess delivers the stored record for this chat;
     * loadSetViewShow reads it.
     */
    private SingleChat mSingleChat;
    private String mEmail;
    /**
     * Local part of mEmail, passed to the contact picker as the preselected contact's name.
     */
    private String name;
    private ChatController mChatController;
    private ChatAccount mChatAccount;
    private LinearLayout mLayoutSelfHide;
    private MaterialDialog mMaterialProgressDialog;
    /**
     * Built once in initData; onActivityResult shows a fresh dialog from it each time a chat is
     * created from the picker.
     */
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;

    /**
     * Opens the settings for the chat with the given email; chatId must contain '@' because
     * initData and loadSingleChatContact split on it.
     */
    public static void actionSingleChatSet(Context context, String chatId) {
        Intent intent = new Intent(context, SingleChatSettingActivity.class);
        intent.putExtra(ACTION_SINGLE_CHAT_ID, chatId);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_single_chat_setting;
    }


    @Override
    public void initView() {
        mUserImgHeadImg = (AvatarCircleView) findViewById(R.id.img_user_head);
        mUserNameTv = (TextView) findViewById(R.id.img_user_name);
        mJoinGroupChatLayout = (RelativeLayout) findViewById(R.id.join_group_chat);
        mNewMessageNotifyLayout = (RelativeLayout) findViewById(R.id.new_message_notify);
        mNewMessageNotifyCheckBox = (CheckBox) findViewById(R.id.is_new_message_notify);
        mSetToTopLayout = (RelativeLayout) findViewById(R.id.set_to_top);
        mSetToTopCheckBox = (CheckBox) findViewById(R.id.is_set_to_top);
        mLookChatRecordTv = (TextView) findViewById(R.id.look_chat_record);
        mCleanAllMessageTv = (TextView) findViewById(R.id.d_msg_all_clean);
        mLayoutSelfHide = (LinearLayout) findViewById(R.id.layout_self_hide);

    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.setting));
        mEmail = getIntent().getStringExtra(ACTION_SINGLE_CHAT_ID);
        name = mEmail.substring(0, mEmail.indexOf("@"));
        mChatAccount = ChatAccountManager.getInstance(this)
                .getDefaultAccount();
        // When the partner is the signed-in account itself, the section in mLayoutSelfHide is
        // hidden; otherwise it is shown.
        if (mChatAccount.getEmail().equals(mEmail)) {
            mLayoutSelfHide.setVisibility(View.GONE);
        } else {
            mLayoutSelfHide.setVisibility(View.VISIBLE);
        }
        loadSingleChatContact();
        mChatController = ChatController.getInstance(this);
        // The callback is registered before the load is requested, so the controller's reply for
        // this chat has a listener to reach.
        mChatController.addCallback(singleChatSettingCallBack);
        mChatController.loadLocalSingleChatInfo(mChatAccount, mEmail);
        // Only the builder is made here; a dialog is shown from it when a picker result arrives.
        mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(this, getString(R.string.creating_chatting), true);
    }

    @Override
    public void setListener() {
        mUserImgHeadImg.setOnClickListener(this);
        mJoinGroupChatLayout.setOnClickListener(this);
        mNewMessageNotifyLayout.setOnClickListener(this);
        mNewMessageNotifyCheckBox.setOnClickListener(this);
        mSetToTopLayout.setOnClickListener(this);
        mSetToTopCheckBox.setOnClickListener(this);
        mLookChatRecordTv.setOnClickListener(this);
        mCleanAllMessageTv.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared controller so it no longer calls into this destroyed
        // activity.
        mChatController.removeCallback(singleChatSettingCallBack);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_user_head) {
            ChatManager.getInstance()
                    .showContactInfoActivity(mEmail);
        } else if (id == R.id.join_group_chat) {
            //群聊
            MobclickAgent.onEvent(this, "single_chat_set_join_group");
            // Opens the contact picker with the current partner preselected; the chosen emails
            // return in onActivityResult under SINGLE_CHAT_ADD_REQUESTCODE.
            BaseContactManager.getInstance().actionPickContact(this, SINGLE_CHAT_ADD_REQUESTCODE, new String[]{mEmail}, new String[]{name}, false);
        } else if (id == R.id.new_message_notify) {
            //消息提醒
            mNewMessageNotifyCheckBox.setChecked(!mNewMessageNotifyCheckBox.isChecked());
            mChatController.updateConversationNotifyState(mChatAccount,
                    mEmail, mNewMessageNotifyCheckBox.isChecked() ? 1 : 0);
            if (mNewMessageNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "single_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(this, "single_chat_set_close_notify");
            }
        } else if (id == R.id.is_new_message_notify) {
            //消息提醒
            mChatController.updateConversationNotifyState(mChatAccount,
                    mEmail, mNewMessageNotifyCheckBox.isChecked() ? 1 : 0);
            if (mNewMessageNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "single_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(this, "single_chat_set_close_notify");
            }
        } else if (id == R.id.set_to_top) {
            //是否置顶
            if (!NetUtil.isActive(this)) {
                ToastUtil.showToast(this, getString(R.string.item_net_err_title));
                return;
            }
            // As with the notify row, the row tap flips the checkbox here before 1 or 0 is sent.
            mSetToTopCheckBox.setChecked(!mSetToTopCheckBox.isChecked());
            mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_SINGLE, mEmail,
                    mSetToTopCheckBox.isChecked() ? 1 : 0, null);
            if (mSetToTopCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "single_chat_set_open_sticked");
            } else {
                MobclickAgent.onEvent(this, "single_chat_set_close_sticked");
            }
        } else if (id == R.id.is_set_to_top) {
            if (!NetUtil.isActive(this)) {
                ToastUtil.showToast(this, getString(R.string.item_net_err_title));
                return;
            }
            // The checkbox already holds the tapped state, so it is sent as it is.
            mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_SINGLE, mEmail,
                    mSetToTopCheckBox.isChecked() ? 1 : 0, null);
            if (mSetToTopCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "single_chat_set_open_sticked");
            } else {
                MobclickAgent.onEvent(this, "single_chat_set_close_sticked");
            }
        } else if (id == R.id.look_chat_record) {
            ChattingMessageSearchActivity.actionChattingMessageSearchActivity(this, mEmail);
        } else if (id == R.id.d_msg_all_clean) {
            MobclickAgent.onEvent(this, "single_chat_set_clean_all_msg");
            showCleanAllSingleChatMessageDialog();
        }
    }

    /**
     * Asks for confirmation; only the confirm button clears the history, and the outcome arrives
     * through cleanAllChatMessageSuccess or cleanAllChatMessageFail.
     */
    private void showCleanAllSingleChatMessageDialog() {
        String dialogTitle = getString(R.string.dialog_tips);
        String dialogContent = getString(R.string.clean_all_chat_message);
        String sureText = getString(R.string.sure);
        String cancelText = getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(this, dialogTitle, dialogContent,
                sureText, cancelText, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        mChatController.cleanAllChatMessage(mChatAccount, mEmail);
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Copies the loaded record into the two checkboxes; it needs mSingleChat to be set, so it is
     * called only from the load callback.
     */
    private void loadSetViewShow() {
        mNewMessageNotifyCheckBox.setChecked(mSingleChat.isNotificationBarAlert());
        mSetToTopCheckBox.setChecked(mSingleChat.isSticked());
    }

    /**
     * Fills the avatar and name from the contact stored under the default account; if there is
     * none, it uses a temporary contact built from the email alone.
     */
    private void loadSingleChatContact() {
        BaseContact baseContact = BaseContactManager.getInstance()
                .getContact(mEmail, AccountManager.getInstance(this)
                        .getDefaultAccount().getEmail());
        if (baseContact == null) {
            baseContact = BaseContactManager.getInstance()
                    .buildTempContact(mEmail);
        }

        String userName = baseContact.getDisplayName();
        mUserImgHeadImg.setUserAvatarUrl(baseContact.getEmail(),
                userName, baseContact.getAvatarUrl_S());
        if (StringUtils.isEmpty(userName)) {
            userName = mEmail.substring(0, mEmail.indexOf("@"));
        }
        mUserNameTv.setText(userName);
    }

    /**
     * Each handler checks both the account uuid and the chat email, so events from the shared
     * controller for other accounts or chats are ignored.
     */
    private ChatControllerCallBack singleChatSettingCallBack = new ChatControllerCallBack() {
        @Override
        public void loadLocalSingleChatInfoSuccess(ChatAccount chatAccount,
                                                   SingleChat singleChatBean) {
            if (chatAccount.getUuid().equals(mChatAccount.getUuid()) &&
                    singleChatBean.getEmail().equals(mEmail)) {
                mSingleChat = singleChatBean;
                loadSetViewShow();
            }
        }

        @Override
        public void cleanAllChatMessageFail(ChatAccount chatAccount,
                                            String email) {
            if (chatAccount.getUuid().equals(mChatAccount.getUuid()) &&
                    email.equals(mEmail)) {
                ToastUtil.showToast(SingleChatSettingActivity.this
                        , R.string.clean_all_chat_message_fail);
            }
        }

        @Override
        public void cleanAllChatMessageSuccess(ChatAccount chatAccount,
                                               String email) {
            if (chatAccount.getUuid().equals(mChatAccount.getUuid()) &&
                    email.equals(mEmail)) {
                ToastUtil.showToast(SingleChatSettingActivity.this
                        , R.string.clean_all_chat_message_success);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled picker leaves the screen unchanged.
        if (resultCode == -1) {
            if (requestCode == SINGLE_CHAT_ADD_REQUESTCODE) {
                final String[] selectContacts = data.getStringArrayExtra("result_selected_contact_email");
                // An empty selection starts nothing and shows no dialog.
                if (selectContacts.length > 0) {
                    mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                    // Made non-cancelable so it stays up while creation is pending; both the
                    // success and failure handlers dismiss it.
                    mMaterialProgressDialog.setCancelable(false);
                    ChatHelper.createChatting(mChatAccount, mChatController,
                            selectContacts, new CreateChattingCallback() {
                                @Override
                                public void createChattingStart(){}

                                @Override
                                public void createChattingSuccess(final Conversation chatConversationBean) {
                                    // The dialog dismissal and activity start are posted to the
                                    // main thread with runOnUiThread because they touch the UI.
                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            mMaterialProgressDialog.dismiss();
                                            ChatHelper.actionChatingActivity(SingleChatSettingActivity.this,chatConversationBean);
                                            // The settings screen closes once the new chat has
                                            // been opened.
                                            finish();
                                        }
                                    });
                                }

                                @Override
                                public void createChattingFailed() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mMaterialProgressDialog.dismiss();
                                            ToastUtil.showToast(SingleChatSettingActivity.this,
                                                    getString(R.string.create_chatting_failed));
                                        }
                                    });
                                }
                            });
                }
            }
        }
    }
}
