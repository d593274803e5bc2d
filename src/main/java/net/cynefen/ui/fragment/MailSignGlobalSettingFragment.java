/*
 * Edits the single global mail signature stored in GlobalPreferences. initData shows the stored
 * text, or the default signature string if none is stored, with the cursor at the end and focus on
 * the editor. saveGlobalMailSignSet persists the editor text and returns it so the caller can also
 * apply it to accounts.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.cynefen.R;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.chat.keyboard.util.KeyboardUtils;

/**
 * 设置邮件签名全局签名fragment
 */

public class MailSignGlobalSettingFragment extends BaseFragment {

    private EditText mEditText;
    private LinearLayout mEditLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_mail_sign_global;
    }

    @Override
    public void initView(View view) {
        mEditText = (EditText) view.findViewById(R.id.et_global_mail_sign);
        mEditLayout = (LinearLayout) view.findViewById(R.id.layout_mail_sign);
    }

    @Override
    public void setListener() {
        mEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the surrounding layout moves the cursor to the end before opening the
                // keyboard, matching the state set in initData.
                mEditText.setSelection(mEditText.getText().length());
                KeyboardUtils.openSoftKeyboard(mEditText);
            }
        });
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.openSoftKeyboard(mEditText);
            }
        });
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initData() {
        String sign = GlobalPreferences.getMailGlobalSign();
        // Both null and "" count as unset and show the built-in default instead.
        if (sign == null || sign.length() == 0) {
            sign = getActivity().getString(R.string.mc_mail_compose_default_signature);
        }
        mEditText.setText(sign);
        mEditText.setSelection(mEditText.getText().length());
        mEditText.requestFocus();
    }

    /**
     * 保存本地邮件签名
     */
    public String saveGlobalMailSignSet() {
        // Whatever is in the editor is stored, including an empty string, which initData will
        // later treat as unset.
        String sign = mEditText.getText().toString();
        GlobalPreferences.setMailGlobalSign(sign);
        return sign;
    }

}
