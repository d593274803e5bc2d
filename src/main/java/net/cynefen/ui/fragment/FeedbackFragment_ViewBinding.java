/*
 * Finds the fragment's text field and image strip by id in the inflated view and assigns them to
 * its fields, failing if either is missing or of another type; unbind clears both fields.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.cynefen.R;
import net.cynefen.imgaddition.PhotoReveal;

public class FeedbackFragment_ViewBinding implements Unbinder {
  private FeedbackFragment target;

  public FeedbackFragment_ViewBinding(FeedbackFragment target, View source) {
    this.target = target;

    target.mEditText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'mEditText'", EditText.class);
    target.mPhotoReveal = Utils.findRequiredViewAsType(source, R.id.ir_image_reveal, "field 'mPhotoReveal'", PhotoReveal.class);
  }

  @Override
  public void unbind() {
    FeedbackFragment target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditText = null;
    target.mPhotoReveal = null;
  }
}
