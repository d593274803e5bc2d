/*
 * Puts an activity's window content inside a FrameLayout and drives it with a ViewDragHelper, so a
 * drag from the left edge slides the content to the right. attachToActivity must run first: until
 * it sets mContentView and mActivity, touch handling and scrollToFinishActivity do nothing. Touch
 * events go to the helper, and its DragCallback stores the offset in mContentLeft and
 * mScrollPercent. onLayout, drawChild and computeScroll read those values to place the content,
 * shade the uncovered strip and move settling forward. Reaching the full slide-out distance calls
 * finishActivity once; the window turns translucent on capture and opaque again when the content
 * comes back to rest at 0.
 */
package net.cynefen.ares.framework.view.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content and lets the user drag it off from the left edge; once dragged
 * far enough (or flung) it slides out and the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {

    /** Drag from the left edge to the right. */
    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;

    /** Scroll states passed to {@link SwipeListener#onScrollStateChange}. */
    public static final int STATE_IDLE = ViewDragHelper.STATE_IDLE;
    public static final int STATE_DRAGGING = ViewDragHelper.STATE_DRAGGING;
    public static final int STATE_SETTLING = ViewDragHelper.STATE_SETTLING;

    /** Share of the width past which a released drag finishes the activity. */
    private static final float SCROLL_THRESHOLD = 0.3f;
    /**
     * Minimum fling speed in dp per second; the constructor turns it into pixels. ViewDragHelper
     * reports any slower release with a velocity of 0, so only a fling at least this fast finishes
     * the activity whatever the distance.
     */
    private static final int MIN_FLING_VELOCITY_DP = 400;
    /** How far past the edge the content is slid when finishing, in pixels. */
    private static final int OVERSCROLL_DISTANCE = 10;
    /**
     * The alpha byte of this color is the darkest the scrim gets; drawScrim scales that byte down
     * and keeps the RGB part as it is.
     */
    private static final int SCRIM_COLOR = 0x99000000;

    /**
     * Events of a swipe.
     */
    public interface SwipeListener {
        /**
         * state is one of the STATE_ constants; scrollPercent is the offset at that moment as a
         * share of the content width plus OVERSCROLL_DISTANCE.
         */
        void onScrollStateChange(int state, float scrollPercent);

        /** The drag started at the given edge (EDGE_LEFT). */
        void onEdgeTouch(int edgeFlag);

        /** The drag passed the share of the screen past which a release finishes. */
        void onScrollOverThreshold();

        /** The content has slid out; the activity is finished right after. */
        void onfinish();
    }

    /**
     * Asked when a drag is released past the threshold: returning false slides the content back
     * instead of finishing.
     */
    public interface SwipeFinishIndicator {
        boolean canFinish();
    }

    /**
     * Created once per layout; all capture, dragging and settling of the content goes through it
     * and DragCallback.
     */
    private final ViewDragHelper mDragHelper;
    /**
     * Listeners are always called on a copy of this list, so a listener may add further listeners
     * while it is being notified.
     */
    private final List<SwipeListener> mListeners = new ArrayList<>();
    private Activity mActivity;
    private View mContentView;
    private SwipeFinishIndicator mFinishIndicator;
    private boolean mEnable = true;
    /**
     * The edge that tryCaptureView asks isEdgeTouched about; setEdgeTrackingEnabled keeps it in
     * step with the helper.
     */
    private int mEdgeFlag;
    /**
     * Content offset divided by (content width + OVERSCROLL_DISTANCE): 0 at rest and 1 once the
     * content has slid fully out.
     */
    private float mScrollPercent;
    /**
     * Always 1 - mScrollPercent, refreshed in computeScroll and read by drawScrim.
     */
    private float mScrimOpacity;
    /**
     * Last left position reported by the drag helper; onLayout places the content here, so a
     * layout pass keeps the dragged offset.
     */
    private int mContentLeft;
    /**
     * True only inside onLayout, where requestLayout is swallowed.
     */
    private boolean mInLayout;
    /**
     * Arming flag for onScrollOverThreshold. It is cleared when the callback fires and set again
     * when the offset drops below the threshold or a new capture starts, so the callback fires
     * once per crossing.
     */
    private boolean mScrollOverValid = true;
    /**
     * Set by the first finishActivity call. Later calls return at once, and the flag also stops
     * onViewDragStateChanged from making the window opaque again.
     */
    private boolean mFinished;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 3 the minimum fling speed is 1200 px/s.
        mDragHelper.setMinVelocity(MIN_FLING_VELOCITY_DP * density);
        // Only the left edge is tracked unless setEdgeTrackingEnabled is called again.
        setEdgeTrackingEnabled(EDGE_LEFT);
    }

    /**
     * @param edgeFlags EDGE_LEFT
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlag = edgeFlags;
        // Both places need the value: the helper uses it to detect edge touches, and
        // tryCaptureView checks mEdgeFlag.
        mDragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEnableGesture(boolean enable) {
        // While this is false, both touch methods return false, so events go on to the content
        // untouched.
        mEnable = enable;
    }

    public void setFinishIndicator(SwipeFinishIndicator indicator) {
        // Asked only in onViewReleased; with null, a release past the threshold always finishes.
        mFinishIndicator = indicator;
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Slides the content out to the right and then finishes the activity.
     */
    public void scrollToFinishActivity() {
        if (mContentView == null) {
            return;
        }
        // The target lies OVERSCROLL_DISTANCE past the width, so the settled offset gives
        // mScrollPercent 1 and onViewPositionChanged finishes the activity.
        mDragHelper.smoothSlideViewTo(mContentView, mContentView.getWidth() + OVERSCROLL_DISTANCE, 0);
        // Starts the frame loop; computeScroll keeps it going while the helper is settling.
        invalidate();
    }

    /**
     * Moves the activity's decor content into this layout, and this layout into the decor.
     */
    void attachToActivity(Activity activity) {
        // A second call is ignored, so the views are moved only once.
        if (mActivity != null) {
            return;
        }
        mActivity = activity;
        // The theme's window background is copied onto the content below. The window is made
        // translucent during a drag, and the moving content has to carry its own background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (background != 0) {
            decorChild.setBackgroundResource(background);
        }
        // A view can have only one parent, so it is removed from the decor before it is added
        // here.
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        // This layout takes the decor child's place and holds the original content inside it.
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mEnable || mContentView == null) {
            return false;
        }
        try {
            // The helper decides whether a gesture becomes a drag; only from then on are the later
            // events taken away from the content.
            return mDragHelper.shouldInterceptTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // pointer bookkeeping of multi-touch gestures can get out of step; ignore the event
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable || mContentView == null) {
            return false;
        }
        try {
            mDragHelper.processTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mInLayout = true;
        if (mContentView != null) {
            // Only the content view is placed: at the current drag offset and at its full measured
            // size.
            mContentView.layout(mContentLeft, 0,
                    mContentLeft + mContentView.getMeasuredWidth(), mContentView.getMeasuredHeight());
        }
        mInLayout = false;
    }

    @Override
    public void requestLayout() {
        // Moving the content during a drag must not trigger a relayout that snaps it back.
        if (!mInLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The opacity test leaves out a content that is fully out (percent 1); the state test
        // limits the scrim to dragging and settling.
        if (child == mContentView && mScrimOpacity > 0 && mDragHelper.getViewDragState() != STATE_IDLE) {
            drawScrim(canvas, child);
        }
        return result;
    }

    /** Darkens the uncovered part of the screen, less the further the content has moved. */
    private void drawScrim(Canvas canvas, View child) {
        // The alpha byte is shifted down with >>> so it comes out as 0..255. Example: at
        // mScrollPercent 0.4 the opacity is 0.6, so the alpha is 60% of SCRIM_COLOR's alpha.
        int baseAlpha = (SCRIM_COLOR & 0xff000000) >>> 24;
        int alpha = (int) (baseAlpha * mScrimOpacity);
        // The scaled alpha goes back into the top byte, over the unchanged RGB.
        int color = alpha << 24 | (SCRIM_COLOR & 0xffffff);
        canvas.save();
        // Only the strip left of the content, which the drag has uncovered, is darkened.
        canvas.clipRect(0, 0, child.getLeft(), getHeight());
        canvas.drawColor(color);
        canvas.restore();
    }

    @Override
    public void computeScroll() {
        // The opacity is updated here because computeScroll runs on each draw, before the children
        // are drawn.
        mScrimOpacity = 1 - mScrollPercent;
        // continueSettling moves the view one step; while it returns true, another animation frame
        // is requested.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void finishActivity() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        // Listeners are told before the activity finishes.
        for (SwipeListener listener : new ArrayList<>(mListeners)) {
            listener.onfinish();
        }
        // Skipped when the activity is already finishing for some other reason.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            // No exit animation, since the content has already slid off the screen.
            mActivity.overridePendingTransition(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            // Only the content can be captured, and only by a pointer that went down on the
            // tracked edge.
            if (view != mContentView || !mDragHelper.isEdgeTouched(mEdgeFlag, pointerId)) {
                return false;
            }
            for (SwipeListener listener : new ArrayList<>(mListeners)) {
                listener.onEdgeTouch(EDGE_LEFT);
            }
            // A new capture re-arms the threshold callback.
            mScrollOverValid = true;
            // The activity underneath must be drawn while this one moves aside.
            if (mActivity != null) {
                SwipeBackUtil.convertActivityToTranslucent(mActivity);
            }
            return true;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper's touch-slop check treat a horizontal move as a
            // drag; the real limits come from clampViewPositionHorizontal.
            return 1;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Example: a width of 1080 gives a divisor of 1090, and an offset of 327 gives 0.3,
            // the threshold. Dragging is clamped at 1080 (about 0.99), so only settling to 1090
            // reaches 1.
            mScrollPercent = Math.abs((float) left / (mContentView.getWidth() + OVERSCROLL_DISTANCE));
            mContentLeft = left;
            invalidate();

            if (mScrollPercent < SCROLL_THRESHOLD && !mScrollOverValid) {
                mScrollOverValid = true;
            }
            if (mScrollPercent >= SCROLL_THRESHOLD && mScrollOverValid
                    && mDragHelper.getViewDragState() == STATE_DRAGGING) {
                mScrollOverValid = false;
                for (SwipeListener listener : new ArrayList<>(mListeners)) {
                    listener.onScrollOverThreshold();
                }
            }
            // Reached only when settling hits width + OVERSCROLL_DISTANCE; finishActivity ignores
            // repeats.
            if (mScrollPercent >= 1) {
                finishActivity();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A rightward fling finishes whatever the distance, and a leftward one always slides
            // back. Without a fling (xvel 0) the offset must pass the threshold: 0.31 finishes,
            // 0.3 does not.
            boolean finish = xvel > 0 || (xvel == 0 && mScrollPercent > SCROLL_THRESHOLD);
            if (finish && mFinishIndicator != null && !mFinishIndicator.canFinish()) {
                finish = false;
            }
            // A target of width + OVERSCROLL_DISTANCE leads to mScrollPercent 1 and
            // finishActivity; a target of 0 brings the content back.
            mDragHelper.settleCapturedViewAt(finish ? releasedChild.getWidth() + OVERSCROLL_DISTANCE : 0, 0);
            invalidate();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between 0 and its width while dragging; it can never move left of
            // its resting place.
            return Math.min(child.getWidth(), Math.max(left, 0));
        }

        @Override
        public void onViewDragStateChanged(int state) {
            for (SwipeListener listener : new ArrayList<>(mListeners)) {
                // Listeners get the new state together with the offset at that moment.
                listener.onScrollStateChange(state, mScrollPercent);
            }
            // Back at rest without finishing: the window can be opaque again.
            if (state == STATE_IDLE && mScrollPercent == 0 && mActivity != null && !mFinished) {
                SwipeBackUtil.convertActivityFromTranslucent(mActivity);
            }
        }
    }
}
