/*
 * Connects a SecretProtectedFragment to its layout. The row, the check box and the reset row are
 * looked up by id, stored in the fragment's fields and given debounced click listeners that call
 * the fragment's onClick; the divider line is stored without a listener. unbind clears the
 * fragment's fields and removes those three listeners, and it throws if called again.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cynefen.R;

public class SecretProtectedFragment_ViewBinding implements Unbinder {
  private SecretProtectedFragment target;

  /**
   * Held so unbind can remove their listeners after the fragment's fields are cleared.
   */
  private View gesturePwdLayoutView;
  private View gesturePwdCheckBoxView;
  private View gesturePwdResetView;

  public SecretProtectedFragment_ViewBinding(final SecretProtectedFragment target, View source) {
    this.target = target;

    View view;
    // Both the row and its check box forward clicks, which is why the fragment's onClick handles a
    // row tap by toggling the box itself.
    view = Utils.findRequiredView(source, R.id.layout_setting_gusture_pwd, "field 'mLayoutSettingGusturePwd' and method 'onClick'");
    target.mLayoutSettingGusturePwd = Utils.castView(view, R.id.layout_setting_gusture_pwd, "field 'mLayoutSettingGusturePwd'", RelativeLayout.class);
    gesturePwdLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb_gusture_pwd, "field 'mCheckBoxGusturePwd' and method 'onClick'");
    target.mCheckBoxGusturePwd = Utils.castView(view, R.id.cb_gusture_pwd, "field 'mCheckBoxGusturePwd'", CheckBox.class);
    gesturePwdCheckBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_gesture_password_reset, "field 'mLayoutSettingGusturePwdReset' and method 'onClick'");
    target.mLayoutSettingGusturePwdReset = Utils.castView(view, R.id.layout_setting_gesture_password_reset, "field 'mLayoutSettingGusturePwdReset'", RelativeLayout.class);
    gesturePwdResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The divider is only shown or hidden by the fragment, so it needs no listener.
    target.mResetLineView = Utils.findRequiredView(source, R.id.view_gusture_pwd_reset, "field 'mResetLineView'");
  }

  @Override
  public void unbind() {
    SecretProtectedFragment target = this.target;
    // target doubles as the bound flag: null means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutSettingGusturePwd = null;
    target.mCheckBoxGusturePwd = null;
    target.mLayoutSettingGusturePwdReset = null;
    target.mResetLineView = null;

    gesturePwdLayoutView.setOnClickListener(null);
    gesturePwdLayoutView = null;
    gesturePwdCheckBoxView.setOnClickListener(null);
    gesturePwdCheckBoxView = null;
    gesturePwdResetView.setOnClickListener(null);
    gesturePwdResetView = null;
  }
}
