/*
 * Shows a settings screen: two rows that open other screens, two switches saved to global
 * preferences, and a row that opens language selection. The binding class assigns the view fields
 * and sends every click here. initData fills the language label and the switch states from stored
 * preferences. onClick then branches on the clicked view's id, and each choice records an
 * analytics event with MobclickAgent. getLanguage turns the stored language value into its display
 * text.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.umeng.analytics.MobclickAgent;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.DisplayFragmentEnum;

public class SettingOtherFragment extends BaseFragment {

    /**
     * These layout views are set by SettingOtherFragment_ViewBinding and set back to null when it
     * unbinds, so they are only usable while the view is bound.
     */
    protected RelativeLayout mLayoutSettingmailSign;    
    protected RelativeLayout mLayoutSettingSecretProtected;
    
    protected RelativeLayout mLayoutSettingMailListAvatar;
    protected CheckBox mCheckBoxMailListAvatar;    
    protected RelativeLayout mLayoutSettingBetaUploadSentMail;
    protected CheckBox mCheckBoxBetaUploadSentMail;
    protected RelativeLayout mLanguageLayout;
    protected TextView mLanguageTextView;    
    /**
     * The managers and the account are filled in initData, and the account is whichever one is the
     * default at that moment.
     */
    private MailManager mMailManager;
    private AccountManager mAccountManager;
    private Account mAccount;
    Unbinder unbinder;
    
    @Override
    public void decodeArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_other;
    }

    @Override
    public void initView(View view) {
    }

    @Override
    public void initData() {
        mMailManager = MailManager.getInstance(mContext);
        mAccountManager = AccountManager.getInstance(mContext);
        mAccount = mAccountManager.getDefaultAccount();
        // The label is set only here, so after a change on the language screen it shows the new
        // value only once initData runs again.
        mLanguageTextView.setText(getLanguage());

        // Both checkboxes start from the stored preferences, so the first toggle flips the saved
        // value.
        mCheckBoxMailListAvatar.setChecked(GlobalPreferences.isMailListAvatar());
        mCheckBoxBetaUploadSentMail.setChecked(GlobalPreferences.isUploadSentMail());
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_setting_mail_sign: {
                MobclickAgent.onEvent(getActivity(), "setting_mail_sign");
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_MAIL_SIGN);
            }
            break;
            case R.id.layout_setting_secret_protected: {
                MobclickAgent.onEvent(getActivity(), "setting_safe_protect");
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_SECRET_PROTECT);
            }
            break;

            // Tapping the row flips the checkbox and then, because there is no break, falls into
            // the checkbox case, so the new state is saved and reported exactly as for a direct
            // tap.
            case R.id.layout_setting_mail_list_avatar: {
                mCheckBoxMailListAvatar.setChecked(!mCheckBoxMailListAvatar.isChecked());
            }
            // On a direct tap the CheckBox has already toggled itself before the click listener
            // runs, so isChecked() is the new state on both paths.
            case R.id.cb_mail_list_avatar: {
                GlobalPreferences.setMailListAvatar(mCheckBoxMailListAvatar.isChecked());
                if (mCheckBoxMailListAvatar.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "setting_open_mail_list_avatar");
                } else {
                    MobclickAgent.onEvent(getActivity(), "setting_close_mail_list_avatar");
                }

            }
            break;
            // Same pattern as the avatar row: flip the checkbox, then fall through to save and
            // report the new value.
            case R.id.layout_setting_upload_sent_mail: {
                mCheckBoxBetaUploadSentMail.setChecked(!mCheckBoxBetaUploadSentMail.isChecked());
            }
            case R.id.cb_upload_sent_mail: {
                GlobalPreferences.setUploadSentMail(mCheckBoxBetaUploadSentMail.isChecked());
                if (mCheckBoxBetaUploadSentMail.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "setting_open_upload_sent_mail");
                } else {
                    MobclickAgent.onEvent(getActivity(), "setting_close_upload_sent_mail");
                }
            }
            break;
            case R.id.layout_setting_languages: {
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_LANGUAGE);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Parses the stored preference into the language enum and picks the matching string, for
     * example an English setting gives setting_language_english.
     */
    private String getLanguage() {
        LanguageSettingFragment.Language language = LanguageSettingFragment.Language.parse(GlobalPreferences.getLanguage());
        switch (language) {
            case AUTO:
                return this.getString(R.string.setting_language_auto);
            case ENGLISH:
                return this.getString(R.string.setting_language_english);
            case CHINESE:
                return this.getString(R.string.setting_language_chinese);
            // Any other enum value shows the same text as AUTO.
            default:
                return this.getString(R.string.setting_language_auto);
        }
    }
}
