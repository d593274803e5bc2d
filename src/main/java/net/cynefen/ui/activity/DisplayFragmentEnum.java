/*
 * Describes each screen a hosting display can open: an integer code, a title string resource, a
 * secondary title resource, the text resource for a right-hand action button, and the fragment
 * class to build. getPageByValue turns a code back into its constant. The setters change the
 * single shared enum constant, so a change is seen by every later lookup in the process.
 */
package net.cynefen.ui.activity;

import net.cynefen.R;
import net.cynefen.ares.framework.ui.fragment.FilePickerFragment;
import net.cynefen.ui.fragment.AboutFragment;
import net.cynefen.ui.fragment.AccountSettingFragment;
import net.cynefen.ui.fragment.ChangeAccountFragment;
import net.cynefen.ui.fragment.FeedbackFragment;
import net.cynefen.ui.fragment.ForwardFragment;
import net.cynefen.ui.fragment.LanguageSettingFragment;
import net.cynefen.ui.fragment.MailSignSettingFragment;
import net.cynefen.ui.fragment.NotifyAccountSettingFragment;
import net.cynefen.ui.fragment.NotifySettingFragment;
import net.cynefen.ui.fragment.SecretProtectedFragment;
import net.cynefen.ui.fragment.SettingOtherFragment;
import net.cynefen.ui.fragment.WebViewFragment;

public enum DisplayFragmentEnum {

    /**
     * Argument order is code, title, secondary title, button text, fragment class, and -1 marks no
     * resource. Every constant here passes -1 as its secondary title. SETTING_MAIL_SIGN, for
     * example, has no secondary title but does have a save button.
     */
    ACCOUNT_SETTING(0, R.string.account_setting, -1, -1, AccountSettingFragment.class),
    SETTING_NOTIFY(1, R.string.setting_new_msg_notify, -1, -1, NotifySettingFragment.class),
    SETTING_MAIL_SIGN(2, R.string.setting_mail_sign, -1, R.string.image_save, MailSignSettingFragment.class),
    SETTING_SECRET_PROTECT(3, R.string.setting_secret_protected, -1, -1, SecretProtectedFragment.class),
    SETTING_FEEDBACK(4, R.string.setting_feedback, -1, R.string.submit, FeedbackFragment.class),
    SETTING_ABOUT(5, R.string.setting_about, -1, -1, AboutFragment.class),
    WEBVIEW(6, R.string.no_title, -1, R.string.more, WebViewFragment.class),
    FORWARD(7, R.string.forward, -1, -1, ForwardFragment.class),
    FILE_PICKER(8, R.string.setting_manager_file, -1, R.string.label_no_choose, FilePickerFragment.class),
    /**
     * Shares its title with SETTING_NOTIFY but opens a different fragment, so the two can only be
     * told apart by code or class.
     */
    SETTING_ACCOUNT_NOTIFY(9, R.string.setting_new_msg_notify, -1, -1, NotifyAccountSettingFragment.class),
    SETTING_LANGUAGE(10, R.string.setting_languages, -1, R.string.image_save, LanguageSettingFragment.class),

    SETTING_OTHER(11, R.string.setting_other, -1, -1, SettingOtherFragment.class),
    /**
     * Codes run from 0 to 12, one per constant, with no gaps or repeats; a repeated code would
     * make getPageByValue return the constant declared first.
     */
    SETTING_CHANGE(12, R.string.setting_new_msg_account, -1, -1, ChangeAccountFragment.class)
    ;
    private int title;
    private int secTitle;
    private int value;
    private Class<?> clz;
    private int rightSubmitBtnText;


    private DisplayFragmentEnum(int value, int title, int secTitle, int rightSubmitBtnText, Class<?> clz) {
        this.value = value;
        this.title = title;
        this.secTitle = secTitle;
        this.rightSubmitBtnText = rightSubmitBtnText;
        this.clz = clz;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public Class<?> getClz() {
        return clz;
    }

    public void setClz(Class<?> clz) {
        this.clz = clz;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getSecTitle() {
        return secTitle;
    }

    public void setSecTitle(int secTitle) {
        this.secTitle = secTitle;
    }

    public int getRightSubmitBtnText() {
        return rightSubmitBtnText;
    }

    public void setRightSubmitBtnText(int rightSubmitBtnText) {
        this.rightSubmitBtnText = rightSubmitBtnText;
    }

    /**
     * Scans every constant in declaration order; a code with no match, such as 13, returns null,
     * so callers must check.
     */
    public static DisplayFragmentEnum getPageByValue(int value) {
        DisplayFragmentEnum[] displayEnums = DisplayFragmentEnum.values();
        for (DisplayFragmentEnum pageEnum : displayEnums) {
            if (pageEnum.getValue() == value) {
                return pageEnum;
            }
        }
        return null;
    }
}
