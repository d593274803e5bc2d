/*
 * Prepares an activity's window in the constructor and wraps its content in a SwipeBackLayout when
 * onPostCreate runs. The layout is created at once, but it only takes over the content through
 * attachToActivity, so onPostCreate must be called after the content view is set. findViewById
 * searches inside that layout rather than the activity.
 */
package net.cynefen.ares.framework.view.swipeback;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Gives an activity swipe-to-close: create it in onCreate and call {@link #onPostCreate()} from
 * the activity's onPostCreate, which puts the window's content into a {@link SwipeBackLayout}.
 */
public class SwipeBackHelper {

    private final Activity mActivity;
    private final SwipeBackLayout mSwipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        mActivity = activity;
        // The window itself is see-through; its background moves onto the content, which is
        // what slides away.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The decor background is cleared as well, so nothing opaque stays behind while the
        // content slides away.
        activity.getWindow().getDecorView().setBackground(null);
        mSwipeBackLayout = new SwipeBackLayout(activity);
    }

    public void onPostCreate() {
        mSwipeBackLayout.attachToActivity(mActivity);
    }

    public <T extends View> T findViewById(int id) {
        return mSwipeBackLayout.findViewById(id);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }
}
