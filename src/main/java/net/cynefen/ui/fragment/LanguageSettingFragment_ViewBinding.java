/*
 * Connects the three language radio buttons in the layout to LanguageSettingFragment's fields, and
 * clears them again on unbind.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.cynefen.R;

public class LanguageSettingFragment_ViewBinding implements Unbinder {
  private LanguageSettingFragment target;

  public LanguageSettingFragment_ViewBinding(LanguageSettingFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not a RadioButton; the
    // quoted text names the field in that error.
    target.mAutoRadio = Utils.findRequiredViewAsType(source, R.id.radio_auto, "field 'mAutoRadio'", RadioButton.class);
    target.mEnglishRadio = Utils.findRequiredViewAsType(source, R.id.radio_english, "field 'mEnglishRadio'", RadioButton.class);
    target.mChineseRadio = Utils.findRequiredViewAsType(source, R.id.radio_chinese, "field 'mChineseRadio'", RadioButton.class);
  }

  @Override
  public void unbind() {
    LanguageSettingFragment target = this.target;
    // A second unbind call fails here, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAutoRadio = null;
    target.mEnglishRadio = null;
    target.mChineseRadio = null;
  }
}
