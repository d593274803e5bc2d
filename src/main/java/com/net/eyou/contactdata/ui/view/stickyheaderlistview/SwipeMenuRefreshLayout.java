/*
 * A SwipeRefreshLayout that stops intercepting touches while the swipe layout held by its first
 * child is dragging, so a horizontal row swipe is not taken as a pull-to-refresh. Otherwise,
 * interception is left to SwipeRefreshLayout.
 */
package com.net.eyou.contactdata.ui.view.stickyheaderlistview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import net.cynefen.ares.framework.view.swipemenu.SwipeRightLayout;

public class SwipeMenuRefreshLayout extends SwipeRefreshLayout {
    public SwipeMenuRefreshLayout(Context paramContext) {
        super(paramContext);
    }

    public SwipeMenuRefreshLayout(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        return super.onTouchEvent(paramMotionEvent);
    }

    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        // The first child must be a SwipeListView, or this cast fails.
        SwipeListView localSwipeMenuListView = (SwipeListView) getChildAt(0);
        if (localSwipeMenuListView.swipeRightLayout != null && localSwipeMenuListView.swipeRightLayout.mState == SwipeRightLayout.State.Drag) {
            Log.d("xxx", "MySwipeRefreshLayout onInterceptTouchEvent result = false");
            return false;
        }
        Log.d("xxx", "MySwipeRefreshLayout onInterceptTouchEvent result = super()");
        return super.onInterceptTouchEvent(paramMotionEvent);
    }
}
