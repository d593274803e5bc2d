/*
 * Connects a NotifySettingFragment to its inflated layout. The constructor looks up each required
 * view by id and stores it in the fragment's field, and for the four check boxes it also installs
 * a click listener that forwards to the fragment's onClick. unbind reverses this: it clears the
 * fragment's fields and detaches those listeners, and it may run only once per binding.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cynefen.R;

public class NotifySettingFragment_ViewBinding implements Unbinder {
  private NotifySettingFragment target;

  /**
   * Kept so unbind can detach the listeners after the fragment's own fields are cleared.
   */
  private View newMsgNotifyView;
  private View mailNotifyView;
  private View notifySoundView;
  private View notifyVibrateView;

  public NotifySettingFragment_ViewBinding(final NotifySettingFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout, naming the field and method
    // in its message.
    view = Utils.findRequiredView(source, R.id.cb_is_new_msg_notify, "field 'mCheckBoxIsNewMsgNotify' and method 'onClick'");
    target.mCheckBoxIsNewMsgNotify = Utils.castView(view, R.id.cb_is_new_msg_notify, "field 'mCheckBoxIsNewMsgNotify'", CheckBox.class);
    newMsgNotifyView = view;
    // DebouncingOnClickListener drops repeated clicks that arrive before the previous one has been
    // handled, then calls doClick, which hands the view to the fragment's onClick switch by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_is_show_mail_notify, "field 'mCheckBoxIsShowNewMailNotify' and method 'onClick'");
    target.mCheckBoxIsShowNewMailNotify = Utils.castView(view, R.id.cb_is_show_mail_notify, "field 'mCheckBoxIsShowNewMailNotify'", CheckBox.class);
    mailNotifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_is_new_notify_sound, "field 'mCheckBoxIsSoundNotify' and method 'onClick'");
    target.mCheckBoxIsSoundNotify = Utils.castView(view, R.id.cb_is_new_notify_sound, "field 'mCheckBoxIsSoundNotify'", CheckBox.class);
    notifySoundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_is_new_notify_vibrate, "field 'mCheckBoxIsVibrateNotify' and method 'onClick'");
    target.mCheckBoxIsVibrateNotify = Utils.castView(view, R.id.cb_is_new_notify_vibrate, "field 'mCheckBoxIsVibrateNotify'", CheckBox.class);
    notifyVibrateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // These two are bound without listeners; the sound row that updates this text is wired in the
    // fragment's initView.
    target.mTextViewSelectNotifySound = Utils.findRequiredViewAsType(source, R.id.tv_select_notify_sound, "field 'mTextViewSelectNotifySound'", TextView.class);
    target.mListViewSettingAccountNotify = Utils.findRequiredViewAsType(source, R.id.lv_setting_account_notify, "field 'mListViewSettingAccountNotify'", ListView.class);
  }

  @Override
  public void unbind() {
    NotifySettingFragment target = this.target;
    // A second unbind throws because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCheckBoxIsNewMsgNotify = null;
    target.mCheckBoxIsShowNewMailNotify = null;
    target.mCheckBoxIsSoundNotify = null;
    target.mCheckBoxIsVibrateNotify = null;
    target.mTextViewSelectNotifySound = null;
    target.mListViewSettingAccountNotify = null;

    // Listeners are removed so the views no longer hold the fragment after unbinding.
    newMsgNotifyView.setOnClickListener(null);
    newMsgNotifyView = null;
    mailNotifyView.setOnClickListener(null);
    mailNotifyView = null;
    notifySoundView.setOnClickListener(null);
    notifySoundView = null;
    notifyVibrateView.setOnClickListener(null);
    notifyVibrateView = null;
  }
}
