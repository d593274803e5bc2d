/*
 * Connects NotifyAccountSettingFragment's two rows and two check boxes to its fields. Every click
 * on them goes through a debouncing listener to the fragment's onClick, which branches on the view
 * id. Each bound view is also kept here, so unbind can remove its click listener as well as clear
 * the fragment's fields.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cynefen.R;

public class NotifyAccountSettingFragment_ViewBinding implements Unbinder {
  private NotifyAccountSettingFragment target;

  /**
   * References kept only so unbind can detach the click listeners; the fragment's own fields are
   * cleared separately.
   */
  private View layoutNewMsgNotifyView;
  private View checkBoxNewMsgNotifyView;
  private View layoutNewMailNotifyView;
  private View checkBoxMailNotifyView;

  public NotifyAccountSettingFragment_ViewBinding(final NotifyAccountSettingFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout, and castView throws if the view
    // has the wrong type. The quoted text names the field and method in those errors.
    view = Utils.findRequiredView(source, R.id.layout_setting_is_account_new_msg_notify, "field 'mLayoutSettingIsAccountShowNewMsgNotify' and method 'onClick'");
    target.mLayoutSettingIsAccountShowNewMsgNotify = Utils.castView(view, R.id.layout_setting_is_account_new_msg_notify, "field 'mLayoutSettingIsAccountShowNewMsgNotify'", RelativeLayout.class);
    layoutNewMsgNotifyView = view;
    // DebouncingOnClickListener ignores a rapid repeated click, so a double tap on a row does not
    // flip the box twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The check box gets its own listener. Its click reaches onClick under its own id and only
    // saves, because the box has already toggled itself.
    view = Utils.findRequiredView(source, R.id.cb_is_account_new_msg_notify, "field 'mCheckBoxIsAccountShowNewMsgNotify' and method 'onClick'");
    target.mCheckBoxIsAccountShowNewMsgNotify = Utils.castView(view, R.id.cb_is_account_new_msg_notify, "field 'mCheckBoxIsAccountShowNewMsgNotify'", CheckBox.class);
    checkBoxNewMsgNotifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The mail row follows the same pattern as the message row, flipping the mail check box in
    // onClick.
    view = Utils.findRequiredView(source, R.id.layout_setting_is_account_new_mail_notify, "field 'mLayoutSettingIsAccountShowNewMailNotify' and method 'onClick'");
    target.mLayoutSettingIsAccountShowNewMailNotify = Utils.castView(view, R.id.layout_setting_is_account_new_mail_notify, "field 'mLayoutSettingIsAccountShowNewMailNotify'", RelativeLayout.class);
    layoutNewMailNotifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // This id differs in wording from the message box id, and onClick must switch on exactly this
    // id for mail saves to happen.
    view = Utils.findRequiredView(source, R.id.cb_is_account_show_mail_notify, "field 'mCheckBoxIsAccountShowNewMailNotify' and method 'onClick'");
    target.mCheckBoxIsAccountShowNewMailNotify = Utils.castView(view, R.id.cb_is_account_show_mail_notify, "field 'mCheckBoxIsAccountShowNewMailNotify'", CheckBox.class);
    checkBoxMailNotifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    NotifyAccountSettingFragment target = this.target;
    // Calling unbind twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutSettingIsAccountShowNewMsgNotify = null;
    target.mCheckBoxIsAccountShowNewMsgNotify = null;
    target.mLayoutSettingIsAccountShowNewMailNotify = null;
    target.mCheckBoxIsAccountShowNewMailNotify = null;

    // Listeners are removed before the references are dropped, so the views no longer call back
    // into the fragment.
    layoutNewMsgNotifyView.setOnClickListener(null);
    layoutNewMsgNotifyView = null;
    checkBoxNewMsgNotifyView.setOnClickListener(null);
    checkBoxNewMsgNotifyView = null;
    layoutNewMailNotifyView.setOnClickListener(null);
    layoutNewMailNotifyView = null;
    checkBoxMailNotifyView.setOnClickListener(null);
    checkBoxMailNotifyView = null;
  }
}
