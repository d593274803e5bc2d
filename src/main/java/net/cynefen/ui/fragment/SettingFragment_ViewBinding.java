/*
 * Connects SettingFragment's view fields and clicks to its inflated layout. The constructor looks
 * up each view by id, casts it to the field's type and assigns it into the fragment. It also gives
 * ten rows a listener that forwards to target.onClick. Each clickable view is kept in its own
 * field so unbind can later detach its listener and clear the fragment's view fields.
 * SettingFragment gets this binder from ButterKnife.bind in onCreateView and calls unbind in
 * onDestroyView.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cynefen.R;
import net.cynefen.ares.framework.view.AvatarCircleView;

public class SettingFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks this binding as cleared.
   */
  private SettingFragment target;

  /**
   * These views are held only so unbind can remove their listeners; myIntegralView and accountView
   * have no matching field in the fragment.
   */
  private View newMsgNotifyView;
  private View managerFileView;
  private View cleanCacheView;
  private View feedbackView;
  private View recommendView;
  private View aboutView;
  private View otherView;
  private View newMsgAccountView;
  private View myIntegralView;
  private View accountView;

  public SettingFragment_ViewBinding(final SettingFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup throws when the id is missing from the layout, and the message names the
    // field given in the string.
    target.mAccountHeadIv = Utils.findRequiredViewAsType(source, R.id.img_setting_account_head, "field 'mAccountHeadIv'", AvatarCircleView.class);
    target.mNickNameTextView = Utils.findRequiredViewAsType(source, R.id.tv_account_nickname, "field 'mNickNameTextView'", TextView.class);
    target.mEmailTextView = Utils.findRequiredViewAsType(source, R.id.tv_account_email, "field 'mEmailTextView'", TextView.class);
    // The row is found once, cast for the fragment's field, and the same view then gets the click
    // listener.
    view = Utils.findRequiredView(source, R.id.layout_setting_new_msg_notify, "field 'layoutSettingNewMsgNotify' and method 'onClick'");
    target.layoutSettingNewMsgNotify = Utils.castView(view, R.id.layout_setting_new_msg_notify, "field 'layoutSettingNewMsgNotify'", RelativeLayout.class);
    newMsgNotifyView = view;
    // The debouncing listener drops taps that come right after one it has just handled, so a quick
    // double tap opens a screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_manager_file, "field 'mLayoutSettingManagerFiles' and method 'onClick'");
    target.mLayoutSettingManagerFiles = Utils.castView(view, R.id.layout_setting_manager_file, "field 'mLayoutSettingManagerFiles'", RelativeLayout.class);
    managerFileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_clean_cache, "field 'mLayoutSettingCleanCache' and method 'onClick'");
    target.mLayoutSettingCleanCache = Utils.castView(view, R.id.layout_setting_clean_cache, "field 'mLayoutSettingCleanCache'", RelativeLayout.class);
    cleanCacheView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Display-only views get a field and no listener.
    target.mCacheSize = Utils.findRequiredViewAsType(source, R.id.tv_cache_size, "field 'mCacheSize'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_setting_feedback, "field 'mLayoutSettingFeedback' and method 'onClick'");
    target.mLayoutSettingFeedback = Utils.castView(view, R.id.layout_setting_feedback, "field 'mLayoutSettingFeedback'", RelativeLayout.class);
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_recommend, "field 'mLayoutSettingRecommend' and method 'onClick'");
    target.mLayoutSettingRecommend = Utils.castView(view, R.id.layout_setting_recommend, "field 'mLayoutSettingRecommend'", RelativeLayout.class);
    recommendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mImageSettingRecommendRedDot = Utils.findRequiredViewAsType(source, R.id.image_setting_recommend_red_dot, "field 'mImageSettingRecommendRedDot'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.layout_setting_about, "field 'mLayoutSettingAbout' and method 'onClick'");
    target.mLayoutSettingAbout = Utils.castView(view, R.id.layout_setting_about, "field 'mLayoutSettingAbout'", RelativeLayout.class);
    aboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_other, "field 'mLayoutSettingOther' and method 'onClick'");
    target.mLayoutSettingOther = Utils.castView(view, R.id.layout_setting_other, "field 'mLayoutSettingOther'", RelativeLayout.class);
    otherView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // This id is bound to mLayoutsettingaccount, the row that initView hides, while its clicks go
    // to the layout_setting_new_msg_account case.
    view = Utils.findRequiredView(source, R.id.layout_setting_new_msg_account, "field 'mLayoutsettingaccount' and method 'onClick'");
    target.mLayoutsettingaccount = Utils.castView(view, R.id.layout_setting_new_msg_account, "field 'mLayoutsettingaccount'", RelativeLayout.class);
    newMsgAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.img_setting_account_pic, "field 'mPhoto'", AvatarCircleView.class);
    // Looked up as a plain View with no cast.
    target.include_view = Utils.findRequiredView(source, R.id.include_view, "field 'include_view'");
    // This row and layout_setting_account get only a click listener and no fragment field.
    view = Utils.findRequiredView(source, R.id.layout_setting_my_integral, "method 'onClick'");
    myIntegralView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_account, "method 'onClick'");
    accountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingFragment target = this.target;
    // Reads and clears target first, so a second unbind finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these lines the fragment's view fields are null, so any later write to them, such as
    // the cache-size label, fails.
    target.mAccountHeadIv = null;
    target.mNickNameTextView = null;
    target.mEmailTextView = null;
    target.layoutSettingNewMsgNotify = null;
    target.mLayoutSettingManagerFiles = null;
    target.mLayoutSettingCleanCache = null;
    target.mCacheSize = null;
    target.mLayoutSettingFeedback = null;
    target.mLayoutSettingRecommend = null;
    target.mImageSettingRecommendRedDot = null;
    target.mLayoutSettingAbout = null;
    target.mLayoutSettingOther = null;
    target.mLayoutsettingaccount = null;
    target.mPhoto = null;
    target.include_view = null;

    // Removing each listener stops views that outlive the binding from calling onClick on the
    // fragment.
    newMsgNotifyView.setOnClickListener(null);
    newMsgNotifyView = null;
    managerFileView.setOnClickListener(null);
    managerFileView = null;
    cleanCacheView.setOnClickListener(null);
    cleanCacheView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
    recommendView.setOnClickListener(null);
    recommendView = null;
    aboutView.setOnClickListener(null);
    aboutView = null;
    otherView.setOnClickListener(null);
    otherView = null;
    newMsgAccountView.setOnClickListener(null);
    newMsgAccountView = null;
    myIntegralView.setOnClickListener(null);
    myIntegralView = null;
    accountView.setOnClickListener(null);
    accountView = null;
  }
}
