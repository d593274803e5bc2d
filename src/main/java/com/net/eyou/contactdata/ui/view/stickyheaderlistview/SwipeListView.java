/*
 * A ListView that keeps the swipe layout (R.id.swipe_wrapper) of the row most recently pressed.
 * When a press lands on a different row, it closes the previously held layout. While that layout
 * is dragging, the list stops intercepting touches so the row keeps the gesture. The public
 * swipeRightLayout field is also read by SwipeMenuRefreshLayout.
 */
package com.net.eyou.contactdata.ui.view.stickyheaderlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.view.swipemenu.SwipeRightLayout;

public class SwipeListView extends ListView {
    public SwipeRightLayout swipeRightLayout;

    /**
     * Adapter position of the last pressed row, or -1 when none is held.
     */
    int lastTouch = -1;

    public SwipeListView(Context paramContext) {
        super(paramContext);
    }

    public SwipeListView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public SwipeListView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        return super.onTouchEvent(paramMotionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        int x = (int) paramMotionEvent.getX();
        int y = (int) paramMotionEvent.getY();
        if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // pointToPosition gives -1 (INVALID_POSITION) when the press is not on a row.
            int pos = pointToPosition(x, y);
            if (lastTouch != -1 && lastTouch != pos) {
                if (swipeRightLayout != null) {
                    swipeRightLayout.close();
                    lastTouch = -1;
                }
            }
            lastTouch = pos;
            final int firstVisibleItem = getFirstVisiblePosition();
            // For a position off screen or -1, the child index is out of range, so getChildAt
            // returns null and the previous swipeRightLayout is kept.
            View view = getChildAt(pos - firstVisibleItem);
            if (view != null) {
                swipeRightLayout = (SwipeRightLayout) view.findViewById(R.id.swipe_wrapper);
            }
        }
        // Returning false leaves the gesture with the child while its swipe layout is being
        // dragged.
        if (swipeRightLayout != null && swipeRightLayout.mState == SwipeRightLayout.State.Drag) {
            return false;
        }
        return super.onInterceptTouchEvent(paramMotionEvent);
    }
}
