/*
 * Looks up ChangeAccountFragment's list and add-account views by id in the inflated layout,
 * assigns them to its fields, and clears them on unbind.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.cynefen.R;
import net.cynefen.ares.framework.view.SlideDeleteListView;

public class ChangeAccountFragment_ViewBinding implements Unbinder {
  private ChangeAccountFragment target;

  public ChangeAccountFragment_ViewBinding(ChangeAccountFragment target, View source) {
    this.target = target;

    // Butter Knife throws if either view is missing from the layout or has another type.
    target.liv_userlist = Utils.findRequiredViewAsType(source, R.id.liv_userlist, "field 'liv_userlist'", SlideDeleteListView.class);
    target.btn_addaccount = Utils.findRequiredViewAsType(source, R.id.btn_addaccount, "field 'btn_addaccount'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ChangeAccountFragment target = this.target;
    // Unbinding works only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.liv_userlist = null;
    target.btn_addaccount = null;
  }
}
