/*
 * A RecyclerView that, on each finger-down, closes the swipe menu of the row touched before when a
 * different row is now touched, and remembers the swipe layout of the touched row. While that
 * layout reports a drag, interception is turned off so its horizontal moves reach the row.
 */
package net.cynefen.ares.framework.view.swipemenu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.cynefen.ares.framework.R;

public class SwipeRecyclerView extends RecyclerView {
    public static final String TAG = "SwipeRecyclerView";
    /**
     * Layout position of the row under the last ACTION_DOWN, or -1 when none is remembered.
     */
    int lastTouch = -1;

    public SwipeRecyclerView(Context context) {
        super(context);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }


    /**
     * Swipe layout inside the row under the last ACTION_DOWN, kept so later MOVE events can test
     * its drag state.
     */
    SwipeRightLayout swipeRightLayout;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Only finger-down picks a new row; later events of the gesture reuse swipeRightLayout.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int lastTouchPosition = getChildLayoutPosition(findChildViewUnder(x, y));
            // 按下另一条时关闭上一条的菜单
            if (lastTouch != -1 && lastTouch != lastTouchPosition && swipeRightLayout != null) {
                swipeRightLayout.close();
                lastTouch = -1;
            }
            lastTouch = lastTouchPosition;
            View childView = findChildViewUnder(x, y);
            if (childView != null) {
                // When no child is under the finger, the previous row's layout stays in
                // swipeRightLayout.
                swipeRightLayout = (SwipeRightLayout) childView.findViewById(R.id.swipe_wrapper);
            }
        }
        // 拖拽中不拦截，交给条目处理
        if (swipeRightLayout != null && SwipeRightLayout.State.Drag == swipeRightLayout.mState)
            return false;
        // Outside a drag, RecyclerView's own interception decides, so it can still take over
        // scroll gestures.
        return super.onInterceptTouchEvent(ev);
    }

}
