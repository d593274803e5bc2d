/*
 * Connects the fragment to its layout: the constructor finds each required view by id, stores it
 * in the fragment's field and, for every view but the name text, installs a debounced click
 * listener that forwards to the fragment's onClick. The clickable views are also kept here so
 * unbind can detach their listeners. unbind may run only once: it clears the fragment's fields,
 * removes the listeners and throws if called again.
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
import net.cynefen.ares.framework.view.AvatarCircleView;

public class AccountSettingFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; null marks the bindings as already cleared.
   */
  private AccountSettingFragment target;

  /**
   * Kept only so unbind can remove each view's click listener.
   */
  private View layoutUserAvatarView;
  private View layoutUserNameView;
  private View layoutSendMailToSelfView;
  private View layoutServerSettingView;
  private View checkBoxSendMailToSelfView;
  private View userAvatarView;
  private View delView;

  public AccountSettingFragment_ViewBinding(final AccountSettingFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is missing from the layout; the text names the field and
    // method for that error message.
    view = Utils.findRequiredView(source, R.id.layout_setting_user_avatar, "field 'mLayoutUserAvatar' and method 'onClick'");
    target.mLayoutUserAvatar = Utils.castView(view, R.id.layout_setting_user_avatar, "field 'mLayoutUserAvatar'", RelativeLayout.class);
    layoutUserAvatarView = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks; each accepted click passes
    // the view to onClick, whose id picks the action.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_user_name, "field 'mLayoutUserName' and method 'onClick'");
    target.mLayoutUserName = Utils.castView(view, R.id.layout_setting_user_name, "field 'mLayoutUserName'", RelativeLayout.class);
    layoutUserNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_send_mail_to_self, "field 'mLayoutSendMailToSelf' and method 'onClick'");
    target.mLayoutSendMailToSelf = Utils.castView(view, R.id.layout_setting_send_mail_to_self, "field 'mLayoutSendMailToSelf'", RelativeLayout.class);
    layoutSendMailToSelfView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_server_setting, "field 'mLayoutServerSetting' and method 'onClick'");
    target.mLayoutServerSetting = Utils.castView(view, R.id.layout_setting_server_setting, "field 'mLayoutServerSetting'", RelativeLayout.class);
    layoutServerSettingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The checkbox gets its own listener; onClick reads its already toggled state to save the
    // flag.
    view = Utils.findRequiredView(source, R.id.cb_send_mail_to_self, "field 'mCheckBoxSendMailToSelf' and method 'onClick'");
    target.mCheckBoxSendMailToSelf = Utils.castView(view, R.id.cb_send_mail_to_self, "field 'mCheckBoxSendMailToSelf'", CheckBox.class);
    checkBoxSendMailToSelfView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Bound to mUserAvatar, which setAccountInfo2View fills from the account.
    view = Utils.findRequiredView(source, R.id.img_account_avatar, "field 'mUserAvatar' and method 'onClick'");
    target.mUserAvatar = Utils.castView(view, R.id.img_account_avatar, "field 'mUserAvatar'", AvatarCircleView.class);
    userAvatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The name text gets no click listener, so no reference to it is kept for unbind.
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.tv_account_name, "field 'mUserName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_account_del, "field 'mdel' and method 'onClick'");
    target.mdel = Utils.castView(view, R.id.tv_account_del, "field 'mdel'", TextView.class);
    delView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AccountSettingFragment target = this.target;
    // A second call throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the rest so the guard above trips on any later call.
    this.target = null;

    target.mLayoutUserAvatar = null;
    target.mLayoutUserName = null;
    target.mLayoutSendMailToSelf = null;
    target.mLayoutServerSetting = null;
    target.mCheckBoxSendMailToSelf = null;
    target.mUserAvatar = null;
    target.mUserName = null;
    target.mdel = null;

    // Removing the listeners stops these views from holding the fragment through them.
    layoutUserAvatarView.setOnClickListener(null);
    layoutUserAvatarView = null;
    layoutUserNameView.setOnClickListener(null);
    layoutUserNameView = null;
    layoutSendMailToSelfView.setOnClickListener(null);
    layoutSendMailToSelfView = null;
    layoutServerSettingView.setOnClickListener(null);
    layoutServerSettingView = null;
    checkBoxSendMailToSelfView.setOnClickListener(null);
    checkBoxSendMailToSelfView = null;
    userAvatarView.setOnClickListener(null);
    userAvatarView = null;
    delView.setOnClickListener(null);
    delView = null;
  }
}
