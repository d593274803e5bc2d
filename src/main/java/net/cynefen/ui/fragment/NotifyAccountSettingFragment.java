/*
 * Shows and changes the chat and mail notification switches for one account. decodeArguments looks
 * the account up by the UUID passed in the arguments, and initData sets the toolbar title to its
 * email and ticks both check boxes from its flags. Each click on a row or a check box writes the
 * box state to the account at once. Going back always reports RESULT_OK to the launching activity.
 */
package net.cynefen.ui.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ui.activity.DispalyFragmentActivity;

public class NotifyAccountSettingFragment extends BaseFragment {

    /**
     * Argument key for the account UUID. A fragment created without it leaves mAccount null, and
     * initData then fails.
     */
    public static String EXTRA_ACCOUNT_UUID = "account_uuid";

    /**
     * These views are assigned by NotifyAccountSettingFragment_ViewBinding, which also routes
     * their clicks to onClick.
     */
    protected RelativeLayout mLayoutSettingIsAccountShowNewMsgNotify;
    protected CheckBox mCheckBoxIsAccountShowNewMsgNotify;
    protected RelativeLayout mLayoutSettingIsAccountShowNewMailNotify;
    protected CheckBox mCheckBoxIsAccountShowNewMailNotify;
    Unbinder unbinder;

    private Account mAccount;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notify_account_setting;
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void decodeArguments() {
        if (getArguments() != null) {
            String accountUuid = getArguments().getString(EXTRA_ACCOUNT_UUID);
            // The account is looked up with whatever UUID is in the arguments, which may be null
            // if the key is absent.
            mAccount = AccountManager.getInstance(getActivity()).getAccount(accountUuid);
        }
    }

    @Override
    public void initData() {
        ((DispalyFragmentActivity) getActivity()).setToolBarTitle(mAccount.getEmail());
        mCheckBoxIsAccountShowNewMsgNotify.setChecked(mAccount.isChatNotify());
        mCheckBoxIsAccountShowNewMailNotify.setChecked(mAccount.isMailNotify());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_setting_is_account_new_msg_notify:
                // 点击整行时切换勾选状态，再与直接点击勾选框一样保存
                mCheckBoxIsAccountShowNewMsgNotify.setChecked(!mCheckBoxIsAccountShowNewMsgNotify.isChecked());
            case R.id.cb_is_account_new_msg_notify:
                mAccount.setChatNotify(mCheckBoxIsAccountShowNewMsgNotify.isChecked());
                break;
            case R.id.layout_setting_is_account_new_mail_notify:
                // Same fall-through as the message row: the row tap flips the box, then the next
                // case saves the new state.
                mCheckBoxIsAccountShowNewMailNotify.setChecked(!mCheckBoxIsAccountShowNewMailNotify.isChecked());
            case R.id.cb_is_account_show_mail_notify:
                mAccount.setMailNotify(mCheckBoxIsAccountShowNewMailNotify.isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // RESULT_OK is set on every back press, whether or not any switch was changed.
        getActivity().setResult(Activity.RESULT_OK);
        return super.onBackPressed();
    }

}
