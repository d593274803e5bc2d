/*
 * Full-screen popup that slides in from the bottom over a translucent mask view attached to the
 * activity's decor view. show() finds or creates the mask by a fixed id, makes it visible, then
 * shows the popup at the bottom of the given container. Dismissal, by back press or outside tap,
 * hides the mask again. The mask is added once and then reused, because later calls find it by id
 * instead of adding another. Content is not set here; the protected inflater, built from the
 * activity, is available to subclasses.
 */
package net.cynefen.ares.mail.ui.view.popwin;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import net.cynefen.ares.mail.R;

public class MailDetailPopWin extends PopupWindow {

    private Activity mContext;
    protected LayoutInflater layoutInflater;
    private View maskView;
    /**
     * Only supplies the anchor window for showAtLocation; the popup's position comes from the
     * gravity.
     */
    private View containerRootView;

    /**
     * @param containerRootView 用于popwin.showAtLocation()的容器view
     */
    public MailDetailPopWin(Activity mContext, View containerRootView) {
        this.containerRootView = containerRootView;
        this.mContext = mContext;
        layoutInflater = LayoutInflater.from(mContext);
        setBackgroundDrawable(new BitmapDrawable());

        // Let onDismiss get called, then back or click outside will dismiss this
        // widget.
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.bottomPopwinAnimStyle);

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Looks the mask up again rather than using the field, so it hides whichever view
                // carries the mask id in the decor view.
                View maskView = findMaskView();
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
            }
        });
    }


    public void show() {
        // Reuses a mask already in this activity's decor view, so this class adds at most one per
        // window.
        maskView = findMaskView();
        if (maskView == null) {
            maskView = new View(mContext);
            // This id is how later shows and the dismiss listener find the view again.
            maskView.setId(R.id.mail_detail_popwin_mask_view);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            maskView.setLayoutParams(params);
            // The mask fills the decor view and dims the activity behind the popup's own window.
            maskView.setBackgroundColor(mContext.getResources().getColor(R.color.translucent));
            ((ViewGroup) mContext.getWindow().getDecorView()).addView(maskView);
        }

        maskView.setVisibility(View.VISIBLE);
        // The mask is made visible first so the activity is already dimmed when the popup animates
        // in.
        showAtLocation(containerRootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Returns null until show() has added a mask to this activity.
     */
    private View findMaskView() {
        return ((ViewGroup) mContext.getWindow().getDecorView()).findViewById(R.id.mail_detail_popwin_mask_view);
    }

}
