/*
 * Binds AboutFragment's view fields to views found by id in a given hierarchy and routes clicks on
 * three of them to the fragment's onClick; unbind reverses all of it. The three clickable views
 * are also kept in fields here, because unbind must clear their listeners after the fragment's own
 * references are nulled.
 */
package net.cynefen.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.cynefen.R;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  private View mLayoutCheckNewVersionView;

  private View mLayoutOpenMarketView;

  private View mTextViewPrivacyAgreementView;

  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView raises an error quoting this description if the id is absent, and castView
    // does the same if the view is not a RelativeLayout. So a layout change that drops or retypes
    // the view fails at bind time.
    view = Utils.findRequiredView(source, R.id.layout_setting_check_new_version, "field 'mLayoutCheckNewVersion' and method 'onClick'");
    target.mLayoutCheckNewVersion = Utils.castView(view, R.id.layout_setting_check_new_version, "field 'mLayoutCheckNewVersion'", RelativeLayout.class);
    mLayoutCheckNewVersionView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks. All three listeners forward to the
    // same onClick, which tells the views apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_setting_open_market, "field 'mLayoutOpenMarket' and method 'onClick'");
    target.mLayoutOpenMarket = Utils.castView(view, R.id.layout_setting_open_market, "field 'mLayoutOpenMarket'", RelativeLayout.class);
    mLayoutOpenMarketView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_privacy_agreement, "field 'mTextViewPrivacyAgreement' and method 'onClick'");
    target.mTextViewPrivacyAgreement = Utils.castView(view, R.id.tv_privacy_agreement, "field 'mTextViewPrivacyAgreement'", TextView.class);
    mTextViewPrivacyAgreementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The remaining views have no click handling, so each is looked up and cast in one step.
    target.mTextViewCurrentVersion = Utils.findRequiredViewAsType(source, R.id.tv_current_version, "field 'mTextViewCurrentVersion'", TextView.class);
    target.mImgLogo = Utils.findRequiredViewAsType(source, R.id.img_logo, "field 'mImgLogo'", ImageView.class);
    target.mUpgradeHintTextView = Utils.findRequiredViewAsType(source, R.id.tv_check_version_title, "field 'mUpgradeHintTextView'", TextView.class);
    target.mNewVersionRedPoint = Utils.findRequiredViewAsType(source, R.id.imageView_have_new_version, "field 'mNewVersionRedPoint'", ImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    AboutFragment target = this.target;
    // A second unbind throws, since target is cleared here before anything else.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutCheckNewVersion = null;
    target.mLayoutOpenMarket = null;
    target.mTextViewPrivacyAgreement = null;
    target.mTextViewCurrentVersion = null;
    target.mImgLogo = null;
    target.mUpgradeHintTextView = null;
    target.mNewVersionRedPoint = null;
    target.mProgressBar = null;

    // Removing the listeners stops the views from holding the anonymous listeners, which reference
    // target.
    mLayoutCheckNewVersionView.setOnClickListener(null);
    mLayoutCheckNewVersionView = null;
    mLayoutOpenMarketView.setOnClickListener(null);
    mLayoutOpenMarketView = null;
    mTextViewPrivacyAgreementView.setOnClickListener(null);
    mTextViewPrivacyAgreementView = null;
  }
}
