/*
 * Opened through forwardContentEditActivity, which packs the type, starting text and id into the
 * intent extras; initData reads them back, registers the callbacks the type needs and fills the
 * edit box. A tap on the confirm view checks the trimmed text, shows a non-cancelable progress
 * dialog and starts the save. The answer arrives through the account listener or the chat
 * callback, which hides that dialog and toasts success or failure. Callbacks are removed in
 * onDestroy.
 */
package net.cynefen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.listener.AccountManagerListener;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.uitools.ToastUtil;

/**
 * Edits a single text field: with ACCOUNT_NAME the trimmed text is saved as the account's
 * nickname through AccountManager, with CHATGE_GROUP_NAME as the name of the group (of the default
 * account) whose id is passed in place of the account's uuid, through ChatController.
 */
public class EdittextActivity extends BaseActivity {

    /**
     * These are the extra keys; for CHATGE_GROUP_NAME the ACCOUNT_UUID key carries the group id
     * instead.
     */
    private static final String ACCOUNT_UUID = "account_uuid";
    private static final String DEFAULT_VALUE = "defauleValue";
    private static final String TYPE = "type";
    private EditText mEditText;
    private ViewType mType;
    private String mDefaultValue;
    private Account mAccount;
    private AccountManager mAccountManager;
    private MaterialDialog mMaterialProgressDialog;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    public enum ViewType{
        ACCOUNT_NAME, CHATGE_GROUP_NAME;
    }
    private String mGroupId;
    private ChatAccount mChatAccount;
    /** The group name this screen is saving, until its answer comes; null while none is. */
    private String mSavingGroupName;
    private ChatController mChatController;


    /**
     * Hears about updates for any account, so each answer is checked against this screen's account
     * uuid before the progress dialog is hidden. The dialog and toast work goes through
     * runOnUiThread, which runs it at once on the UI thread or queues it there otherwise.
     */
    private AccountManagerListener mAccountManagerListener = new AccountManagerListener() {
        @Override
        public void updateUserInfoFail(Account acc) {
            if (mAccount.getUuid().equals(acc.getUuid())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideUpdateAccountAvatarDialog();
                        ToastUtil.showToast(EdittextActivity.this, getString(R.string.save_fail));
                    }
                });
            }
        }

        @Override
        public void updateUserInfoSuccess(Account acc) {
            if (mAccount.getUuid().equals(acc.getUuid())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideUpdateAccountAvatarDialog();
                        ToastUtil.showToast(EdittextActivity.this, getString(R.string.save_success));
                    }
                });
            }
        }
    };

    /**
     * A success counts only if the account, group id and new name all match the pending save, so
     * answers for other groups or an earlier name are ignored. A failure carries no name, so it
     * counts only while some save is pending.
     */
    private ChatControllerCallBack mChatControllerCallBack = new ChatControllerCallBack() {
        @Override
        public void changeGroupNameSuccess(ChatAccount account, String gid, String name) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && mGroupId.equals(gid)
                    && name.equals(mSavingGroupName)) {
                showGroupNameResult(R.string.save_success);
            }
        }

        @Override
        public void changeGroupNameFailed(ChatAccount account, Group group, String errorMessage) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && mGroupId.equals(group.getGid())
                    && mSavingGroupName != null) {
                showGroupNameResult(R.string.save_fail);
            }
        }
    };

    /**
     * Clears the pending name first, so a repeated success or failure for the same save no longer
     * matches and cannot dismiss the dialog or toast twice.
     */
    private void showGroupNameResult(final int message) {
        mSavingGroupName = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideUpdateAccountAvatarDialog();
                ToastUtil.showToast(EdittextActivity.this, getString(message));
            }
        });
    }

    /**
     * For a group rename, pass the group id as account_uuid.
     */
    public static void forwardContentEditActivity(Context ctx, String account_uuid,
                                                  String defaultValue,
                                                  ViewType type) {
        Bundle args = new Bundle();
        args.putSerializable(TYPE, type);
        args.putString(DEFAULT_VALUE, defaultValue);
        args.putString(ACCOUNT_UUID, account_uuid);
        Intent i = new Intent();
        i.putExtras(args);
        i.setClass(ctx, EdittextActivity.class);
        ctx.startActivity(i);
    }


    @Override
    public void initView() {
        mEditText = (EditText) findViewById(R.id.editText);
    }

    @Override
    public void initData() {
        mAccountManager = AccountManager.getInstance(this);
        mAccountManager.addCallback(mAccountManagerListener);
        Bundle args = getIntent().getExtras();
        mAccount = mAccountManager.getAccount(args.getString(ACCOUNT_UUID));
        // A missing or null starting text becomes the empty string through the Bundle default.
        mDefaultValue = args.getString(DEFAULT_VALUE, "");
        // With any other type, or none, the toolbar title is not set and the confirm tap does
        // nothing.
        mType = (ViewType) args.getSerializable(TYPE);

        if (mType == ViewType.ACCOUNT_NAME) {
            setToolBarTitle(getString(R.string.setting_user_name), getString(R.string.title_create_chatting_sure));
        } else if (mType == ViewType.CHATGE_GROUP_NAME) {
            mGroupId = args.getString(ACCOUNT_UUID);
            mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
            mChatController = ChatController.getInstance(this);
            // The chat callback is registered only in group mode, which is why onDestroy checks
            // mChatController for null.
            mChatController.addCallback(mChatControllerCallBack);
            setToolBarTitle(getString(R.string.chat_group_name), getString(R.string.title_create_chatting_sure));
        }

        mEditText.setText(mDefaultValue);
        // Puts the cursor after the starting text.
        mEditText.setSelection(mEditText.getText().toString().length());
        mEditText.requestFocus();
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.textView_sure:

                if (mType == ViewType.ACCOUNT_NAME) {

                    String nickNameStr = mEditText.getText().toString().trim();

                    // Trimming first means input of only spaces is rejected too, with a toast and
                    // no dialog.
                    if (nickNameStr == null || nickNameStr.length() == 0) {
                        ToastUtil.showToast(this, getString(R.string.nickname_can_not_be_empty));
                        return;
                    }

                    // The dialog is shown before the request so the listener's answer has one to
                    // dismiss.
                    shouUpdateAccountAvatarDialog(getString(R.string.saving));
                    mAccount.setNickName(mEditText.getText().toString().trim());
                    mAccountManager.setUserName(mAccount);
                } else if (mType == ViewType.CHATGE_GROUP_NAME) {
                    String groupName = mEditText.getText().toString().trim();
                    if (groupName.length() == 0) {
                        ToastUtil.showToast(this, getString(R.string.nickname_can_not_be_empty));
                        return;
                    }
                    shouUpdateAccountAvatarDialog(getString(R.string.saving));
                    // Set before changeGroupName so that even an answer delivered during that call
                    // matches the pending save.
                    mSavingGroupName = groupName;
                    // Only the gid is filled in on the Group sent.
                    Group group = new Group();
                    group.setGid(mGroupId);
                    mChatController.changeGroupName(mChatAccount, group, groupName);
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAccountManager.removeCallback(mAccountManagerListener);
        if (mChatController != null) {
            mChatController.removeCallback(mChatControllerCallBack);
        }
    }

    private void shouUpdateAccountAvatarDialog(String message) {
        mMaterialProgressDialogBuilder = DialogHelper.getMaterialProgressDialogBuilder(EdittextActivity.this, message, true);
        mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
        // Made non-cancelable so back or outside taps cannot close it while the save answer is
        // awaited.
        mMaterialProgressDialog.setCancelable(false);
    }

    private void hideUpdateAccountAvatarDialog() {
        // Needs shouUpdateAccountAvatarDialog to have run first; otherwise the field is still
        // null.
        mMaterialProgressDialog.dismiss();
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        // The layout must hold the view R.id.editText read in initView.
        return R.layout.activity_set_edittext;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

}
