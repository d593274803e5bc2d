/*
 * Edits a separate mail signature for each shown account. initData builds one signature string per
 * account, falling back from the account's own signature to the global signature and then to the
 * app default text. initAddAllView inflates one row per account, and each row's text watcher
 * writes edits back into the matching slot of mMailSignatures. The two saveAccountMailSignSet
 * overloads write either those per-account strings or one given string to every account's
 * MailAccount and save it. Both depend on initData having filled mAccountList and mMailSignatures.
 */
package net.cynefen.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.chat.keyboard.util.KeyboardUtils;

/**
 * 设置邮件签名用户fragment
 */

public class MailSignAccountSettingFragment extends BaseFragment {

    private LayoutInflater mInflater;
    private LinearLayout mParentView;
    /**
     * Parallel to mAccountList: slot i always holds the current text for account i.
     */
    private String[] mMailSignatures;
    private List<Account> mAccountList;
    private AccountManager mAccountManager;
    private MailManager mMailManager;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_mail_sign_account;
    }

    @Override
    public void initView(View view) {
        mParentView = (LinearLayout) view.findViewById(R.id.layout_account_mail_sign);
    }

    @Override
    public void setListener() {
    }

    @Override
    public void decodeArguments() {
    }

    @Override
    public void initData() {
        mInflater = LayoutInflater.from(getActivity());
        mAccountManager = AccountManager.getInstance(getActivity());
        mAccountList = mAccountManager.getShowAccounts();
        mMailManager = MailManager.getInstance(getActivity());
        // The array is sized from the account list, and both save methods loop over its length.
        // They therefore touch exactly the accounts loaded here.
        mMailSignatures = new String[mAccountList.size()];
        for (int i = 0; i < mMailSignatures.length; i++) {
            mMailSignatures[i] = mMailManager.getAccount(mAccountList.get(i)).getSignature();
            // Fallback chain. If an account signature is null or "" and the global signature is
            // also empty, the string resource is used, so every slot ends up non-empty.
            if (mMailSignatures[i] == null || mMailSignatures[i].length() == 0) {
                mMailSignatures[i] = GlobalPreferences.getMailGlobalSign();
            }
            if (mMailSignatures[i] == null || mMailSignatures[i].length() == 0) {
                mMailSignatures[i] = getActivity().getString(R.string.mc_mail_compose_default_signature);
            }
        }
        initAddAllView();
    }

    /**
     * 初始化layout
     */
    private void initAddAllView() {
        for (int i = 0; i < mAccountList.size(); i++) {
            Account account = mAccountList.get(i);
            // The row is inflated without a parent, so it carries no layout params from its XML
            // root. That is why explicit MATCH_PARENT/WRAP_CONTENT params are supplied when it is
            // added below.
            View itemView = mInflater.inflate(R.layout.layout_item_mail_sign_global, null);
            TextView tv_email = (TextView) itemView.findViewById(R.id.tv_email);
            tv_email.setText(account.getEmail());
            final EditText editText = (EditText) itemView.findViewById(R.id.et_global_mail_sign);
            editText.setText(mMailSignatures[i]);
            // Puts the cursor after the existing text, which relies on the slot never being null
            // after initData.
            editText.setSelection(mMailSignatures[i].length());
            // A final copy of i lets each listener below write to and read from its own account's
            // slot.
            final int index = i;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is mirrored into the array immediately, so a save always sees the
                    // latest text without reading the views.
                    mMailSignatures[index] = editText.getText().toString();
                }
            });
            mParentView.addView(itemView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // 监听事件
            itemView.findViewById(R.id.layout_mail_sign).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere in the row moves the cursor to the end of the current text
                    // before showing the keyboard.
                    editText.setSelection(mMailSignatures[index].length());
                    KeyboardUtils.openSoftKeyboard(editText);
                }
            });
            // 监听事件
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyboardUtils.openSoftKeyboard(editText);
                }
            });
        }
    }

    /**
     * 保存本地邮件签名
     */
    public void saveAccountMailSignSet() {
        // Requires initData to have run. getAccount must return an account for each entry,
        // otherwise setSignature fails.
        for (int i = 0; i < mMailSignatures.length; i++) {
            MailAccount mailAccount = mMailManager.getAccount(mAccountList.get(i));
            mailAccount.setSignature(mMailSignatures[i]);
            mailAccount.save();
        }
    }

    /**
     * 保存本地邮件签名
     *
     * @param sign 所有账号使用的签名
     */
    public void saveAccountMailSignSet(String sign) {
        // Overwrites every account's signature with the same text. The in-memory array and the row
        // editors are left unchanged.
        for (int i = 0; i < mMailSignatures.length; i++) {
            MailAccount mailAccount = mMailManager.getAccount(mAccountList.get(i));
            mailAccount.setSignature(sign);
            mailAccount.save();
        }
    }

}
