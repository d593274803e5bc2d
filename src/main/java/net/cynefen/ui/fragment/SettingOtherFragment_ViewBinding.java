/*
 * Connects SettingOtherFragment to its inflated layout by looking up each view by id and storing
 * it in the fragment's fields. Every view except the language text view also gets a click listener
 * that passes the clicked view to the fragment's onClick. Each clickable view is also kept in a
 * field here. unbind then clears the fragment's fields and removes those listeners, and it may run
 * only once per binding.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cynefen.R;

public class SettingOtherFragment_ViewBinding implements Unbinder {
  private SettingOtherFragment target;

  /**
   * The fields named view followed by digits hold the seven clickable views, so unbind can detach
   * their listeners after the fragment's fields are cleared.
   */
  private View view2131296885;

  private View view2131296894;

  private View view2131296884;

  private View view2131296446;

  private View view2131296898;

  private View view2131296449;

  private View view2131296883;

  public SettingOtherFragment_ViewBinding(final SettingOtherFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails at bind time if the id is missing from the layout, and the
    // description string names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.layout_setting_mail_sign, "field 'mLayoutSettingmailSign' and method 'onClick'");
    target.mLayoutSettingmailSign = Utils.castView(view, R.id.layout_setting_mail_sign, "field 'mLayoutSettingmailSign'", RelativeLayout.class);
    view2131296885 = view;
    // The listener passes the clicked view to target.onClick, which branches on its id, and the
    // debouncing base class drops rapid repeated clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_secret_protected, "field 'mLayoutSettingSecretProtected' and method 'onClick'");
    target.mLayoutSettingSecretProtected = Utils.castView(view, R.id.layout_setting_secret_protected, "field 'mLayoutSettingSecretProtected'", RelativeLayout.class);
    view2131296894 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_mail_list_avatar, "field 'mLayoutSettingMailListAvatar' and method 'onClick'");
    target.mLayoutSettingMailListAvatar = Utils.castView(view, R.id.layout_setting_mail_list_avatar, "field 'mLayoutSettingMailListAvatar'", RelativeLayout.class);
    view2131296884 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The checkbox has its own listener, which lets a direct tap reach the cb_mail_list_avatar
    // case without the row's toggle step.
    view = Utils.findRequiredView(source, R.id.cb_mail_list_avatar, "field 'mCheckBoxMailListAvatar' and method 'onClick'");
    target.mCheckBoxMailListAvatar = Utils.castView(view, R.id.cb_mail_list_avatar, "field 'mCheckBoxMailListAvatar'", CheckBox.class);
    view2131296446 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_upload_sent_mail, "field 'mLayoutSettingBetaUploadSentMail' and method 'onClick'");
    target.mLayoutSettingBetaUploadSentMail = Utils.castView(view, R.id.layout_setting_upload_sent_mail, "field 'mLayoutSettingBetaUploadSentMail'", RelativeLayout.class);
    view2131296898 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_upload_sent_mail, "field 'mCheckBoxBetaUploadSentMail' and method 'onClick'");
    target.mCheckBoxBetaUploadSentMail = Utils.castView(view, R.id.cb_upload_sent_mail, "field 'mCheckBoxBetaUploadSentMail'", CheckBox.class);
    view2131296449 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_languages, "field 'mLanguageLayout' and method 'onClick'");
    target.mLanguageLayout = Utils.castView(view, R.id.layout_setting_languages, "field 'mLanguageLayout'", RelativeLayout.class);
    view2131296883 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The language text view is only displayed, so it gets no listener and no stored view field.
    target.mLanguageTextView = Utils.findRequiredViewAsType(source, R.id.tv_languages, "field 'mLanguageTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SettingOtherFragment target = this.target;
    // A second unbind finds target already null and throws, which makes double unbinding an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the field updates, so any later call is caught by the check above.
    this.target = null;

    // After this the fragment's view fields are null, so fragment code that touches them must run
    // only while bound.
    target.mLayoutSettingmailSign = null;
    target.mLayoutSettingSecretProtected = null;
    target.mLayoutSettingMailListAvatar = null;
    target.mCheckBoxMailListAvatar = null;
    target.mLayoutSettingBetaUploadSentMail = null;
    target.mCheckBoxBetaUploadSentMail = null;
    target.mLanguageLayout = null;
    target.mLanguageTextView = null;

    // Removing each listener drops the reference from the view back to the fragment that the
    // anonymous listener holds.
    view2131296885.setOnClickListener(null);
    view2131296885 = null;
    view2131296894.setOnClickListener(null);
    view2131296894 = null;
    view2131296884.setOnClickListener(null);
    view2131296884 = null;
    view2131296446.setOnClickListener(null);
    view2131296446 = null;
    view2131296898.setOnClickListener(null);
    view2131296898 = null;
    view2131296449.setOnClickListener(null);
    view2131296449 = null;
    view2131296883.setOnClickListener(null);
    view2131296883 = null;
  }
}
