/*
 * A row that slides its content sideways by scrolling itself: positive scrollX uncovers a right
 * button menu found in the parent under swipe_right_menu_ll, and negative scrollX uncovers a left
 * area as wide as this layout's first child. onTouchEvent records the DOWN point and time,
 * switches mState from Normal to Drag once horizontal movement passes a density-scaled threshold,
 * follows the finger, and on UP snaps with a ScrollerCompat that computeScroll advances frame by
 * frame. Menu sizes come from calculateInitData, run on layout, attach, a delayed post and lazily
 * on touch. A SwipeDetector gates directions, and SwipeRecyclerView reads the public mState to
 * stop intercepting during a drag.
 */
package net.cynefen.ares.framework.view.swipemenu;

import android.content.Context;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.util.DensityUtil;

public class SwipeRightLayout extends LinearLayout {
    public static final String TAG = "SwipeRightLayout";
    private SwipeLeftMenuAction mSwipeLeftMenuAction;
    /**
     * Milliseconds a touch may stay undragged before a MOVE turns it into a long click.
     */
    private final long Long_Click_Detect_Duration = 500;
    /**
     * In dp; init converts it to pixels into mDragDetectDis.
     */
    private final int Drag_Detect_Distance = 20;
    private int mDragDetectDis;//拖动多长时开始拖
    private SwipeDetector mSwipeDetector;

    private MyGlobalLayoutListener mOnGlobalLayoutListener = new MyGlobalLayoutListener();
    private boolean mInited = false;
    private ViewGroup mRightMenuWrapper;
    private View mLeftMenuBgView;
    /**
     * Finger delta of the latest drag MOVE; on UP its sign picks which snap threshold applies.
     */
    private int mLastDragDirection = 0;

    public enum State {
        Drag, Normal;
    }

    public State mState = State.Normal;
    /**
     * Time of the last ACTION_DOWN; set to Long.MAX_VALUE after a long click so the elapsed time
     * goes negative and no second long click fires before the next DOWN.
     */
    private long mFirstTouchTime = 0;
    /**
     * DOWN point, used for total drag distance and for the leftward test in left-only mode.
     */
    private int mInitX = 0;
    private int mInitY = 0;
    /**
     * Previous MOVE point; each drag MOVE scrolls by the difference from it.
     */
    private int mLastX = 0;
    private int mLastY = 0;
    /**
     * Both right-menu values stay 0 until measured, which turns off the button hit test on UP.
     */
    private int mRightMenuCount = 0;
    private int mRightMenuWidth = 0;
    private int mLeftMenuWidth = 0;
    private ScrollerCompat scroller;

    public void setmSwipeLeftMenuAction(SwipeLeftMenuAction mSwipeLeftMenuAction) {
        this.mSwipeLeftMenuAction = mSwipeLeftMenuAction;
    }

    public interface SwipeLeftMenuAction {
        void longDragAction();
    }

    private class MyGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            calculateInitData();
        }

    }

    /**
     * Only the first child's width is used for the left menu; the right menu and left background
     * are looked up in the parent, so the parent must hold a view with id swipe_right_menu_ll.
     * Widths read before layout are 0, which is why this runs again after layout.
     */
    private void calculateInitData() {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (i == 0) {
                mLeftMenuWidth = v.getWidth();
            }
        }
        ViewGroup parent = (ViewGroup) getParent();
        mRightMenuWrapper = (ViewGroup) parent.findViewById(R.id.swipe_right_menu_ll);
        mRightMenuCount = mRightMenuWrapper.getChildCount();
        mRightMenuWidth = mRightMenuWrapper.getWidth();
        mLeftMenuBgView = parent.findViewById(R.id.swipe_left_menu_bg_ll);
        mInited = true;
    }

    public SwipeRightLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeRightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeRightLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The global layout listener re-measures the menus every time the view tree lays out again.
     */
    private void init(Context context) {
        scroller = ScrollerCompat.create(this.getContext());
        this.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        mDragDetectDis = DensityUtil.dip2px(context, Drag_Detect_Distance);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        //延迟再计算一次菜单尺寸
        postDelayed(new Runnable() {
            @Override
            public void run() {
                calculateInitData();
            }
        }, 300);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        calculateInitData();
        //延迟再计算一次菜单尺寸
        postDelayed(new Runnable() {
            @Override
            public void run() {
                calculateInitData();
            }
        }, 300);
    }

    /**
     * Each frame while the scroller runs, jumps to its current position and invalidates to request
     * the next frame; it stops once computeScrollOffset returns false.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
        super.computeScroll();
    }

    public void setmSwipeDetector(SwipeDetector mSwipeDetector) {
        this.mSwipeDetector = mSwipeDetector;
    }

    public interface SwipeDetector {
        boolean canDragToRight();

        boolean canDragToLeft();

        boolean canSwipe();
    }

    private boolean canDragToLeft() {
        return mSwipeDetector != null && mSwipeDetector.canDragToLeft();
    }

    /**
     * Also true whenever the content is scrolled left (scrollX > 0), so an open right menu can be
     * dragged shut even if the detector forbids right drags.
     */
    private boolean canDragToRight() {
        return (mSwipeDetector != null && mSwipeDetector.canDragToRight()) ||
                (getScrollX() > 0);
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Log.d("xxx", "SwipeLayout onTouchEvent");
        // When the detector forbids swiping, the row snaps shut and the touch goes to plain view
        // handling.
        if (mSwipeDetector != null && !mSwipeDetector.canSwipe()) {
            this.close();
            return super.onTouchEvent(e);
        }
        if (!mInited) calculateInitData();

        int action = e.getAction();
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mFirstTouchTime = System.currentTimeMillis();
                mInitX = x;
                mInitY = y;
                mLastX = x;
                mLastY = y;
                // Returning true claims the gesture so MOVE and UP arrive here.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (State.Normal == mState) {
                    // With both directions allowed, movement either way past mDragDetectDis starts
                    // a drag; in left-only mode only leftward movement does. With a 40px threshold
                    // and DOWN at x=200, x=150 starts a drag while x=250 does not in left-only
                    // mode. With only right allowed, no drag starts here.
                    if (canDragToLeft() && canDragToRight()) {
                        int dis = Math.abs(x - mInitX);
                        if (dis > mDragDetectDis) {
                            mState = State.Drag;
                        }
                    } else if (canDragToLeft()) {
                        int dis = Math.abs(x - mInitX);
                        if (x < mInitX && dis > mDragDetectDis) {
                            mState = State.Drag;
                        }
                    }
                }
                // The long-click timer is checked only on MOVE events while no drag has started.
                if (State.Normal == mState) {
                    if (System.currentTimeMillis() - mFirstTouchTime > Long_Click_Detect_Duration) {
                        mFirstTouchTime = Long.MAX_VALUE;
                        performLongClick();
                        this.close();
                        return true;
                    }
                } else {//State.Drag:
                    // scrollBy(-xx) moves content with the finger: a 10px move left gives xx=-10
                    // and raises scrollX by 10, uncovering more of the right menu.
                    int xx = x - mLastX;
                    mLastDragDirection = xx;
                    mLastX = x;
                    mLastY = y;
                    if (canDragToLeft() && canDragToRight()) {
                        // While the left side is uncovered (scrollX < 0) the right menu is hidden
                        // and the left background turns blue.
                        if (null != mLeftMenuBgView) {
                            //当：getScrollX() >= 0没拉出的时候要底色白。
                            if (getScrollX() >= 0) {
                                mLeftMenuBgView.setBackgroundResource(R.color.white);
                                //手动控制是否显示右侧菜单
                                mRightMenuWrapper.setVisibility(View.VISIBLE);
                            } else {
                                mLeftMenuBgView.setBackgroundResource(R.color.mc_mail_swipemenu_blue);
                                mRightMenuWrapper.setVisibility(View.GONE);
                            }
                            this.invalidate();
                        }
                        scrollBy(-xx, 0);
                    } else if (canDragToLeft() && x < mInitX) {
                        scrollBy(-xx, 0);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP: {
                if (State.Normal == mState) {
                    // A tap on a fully open right menu (|scrollX| equal to its width) is routed to
                    // a button; any other tap clicks the row itself.
                    if (mRightMenuWidth > 0 && mRightMenuCount > 0
                            && Math.abs(getScrollX()) == mRightMenuWidth) {//打开右侧
                        //Click 只有在打开了才有
                        int areaWidth = getWidth();
                        int offsetX = areaWidth - mRightMenuWidth;
                        // The menu width is split evenly among the buttons, and x is tested
                        // against slices starting at the row width minus the menu width. With a
                        // 300px row and a 120px menu of 3 buttons, the slices are 180-220, 220-260
                        // and 260-300. mRightMenuCount is non-zero here, checked above.
                        int area = mRightMenuWidth / mRightMenuCount;

                        for (int k = 0; k < mRightMenuCount; k++) {
                            // Edges are inclusive and the loop stops at the first match, so a tap
                            // exactly on a shared edge goes to the lower index.
                            if (x >= offsetX + k * area && x <= offsetX + (k + 1) * area) {
                                View item = mRightMenuWrapper.getChildAt(k);
                                if (item != null) {
                                    item.performClick();
                                }
                                break;
                            }
                        }
                    } else {
                        this.performClick();
                    }
                } else if (State.Drag == mState) {
                    // Closing moves (delta >= 0) need 3/4 of the menu width to stay open, opening
                    // moves only 1/4. With a 120px menu released at scrollX 60, a leftward move
                    // opens it (60 >= 30) and a rightward one closes it (60 < 90).
                    if (getScrollX() >= 0) {
                        if (mLastDragDirection >= 0) {
                            if (getScrollX() >= (((double) 3) / 4) * (mRightMenuWidth)) {
                                smoothScroller(mRightMenuWidth, 0);
                            } else {
                                smoothScroller(0, 0);
                            }
                        } else {
                            if (getScrollX() >= mRightMenuWidth / 4) {
                                smoothScroller(mRightMenuWidth, 0);
                            } else {
                                smoothScroller(0, 0);
                            }
                        }
                    } else {
                        // With a 100px left width: under 50 closes, 50 to 199 snaps to -100, and
                        // 200 or more fires longDragAction and then closes.
                        if (Math.abs(getScrollX()) < mLeftMenuWidth / 2) {
                            smoothScroller(0, 0);
                        } else if (Math.abs(getScrollX()) >= mLeftMenuWidth / 2
                                && Math.abs(getScrollX()) < mLeftMenuWidth * 2) {
                            smoothScroller(-mLeftMenuWidth, 0);
                        } else {
                            if (this.mSwipeLeftMenuAction != null) {
                                mSwipeLeftMenuAction.longDragAction();
                            }
                            smoothScroller(0, 0);
                        }
                    }
                    // Resets drag tracking so the next gesture starts in Normal.
                    mLastX = 0;
                    mLastY = 0;
                    mState = State.Normal;
                    return true;
                }
                break;
            }
            // A cancelled gesture, such as one taken over by a parent, ends the drag and snaps the
            // row shut.
            case MotionEvent.ACTION_CANCEL:
                mState = State.Normal;
                this.close();
                break;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Uses the last measured width, so before measuring this scrolls to 0.
     */
    public void open() {
        smoothScroller(mRightMenuWidth, 0);
    }

    /**
     * Resetting mState also lets SwipeRecyclerView intercept touches again.
     */
    public void close() {
        mState = State.Normal;
        smoothScroller(0, 0);
    }

    /**
     * startScroll takes a start point and a distance, so the absolute target is turned into a
     * delta from the current scroll; postInvalidate leads to computeScroll, which runs the
     * animation.
     */
    public void smoothScroller(int absScrollToX, int yTo){
        //startScroll
        scroller.startScroll(getScrollX(), getScrollY(), absScrollToX - getScrollX(), yTo - getScrollY());
        postInvalidate();
    }


}
