/*
 * Adds swipe-to-reveal to a ListView: a horizontal drag moves one row left by up to the button
 * width, and the list paints a delete button in the strip the row uncovers. Touch handling is a
 * small state machine in mTouchMode. dispatchTouchEvent records the down point and routes touches
 * while a row is open; onInterceptTouchEvent and onTouchEvent start and track a swipe; on release
 * the row settles open or closed. mSwipeView, mSwipePosition and mButtonRect are shared by touch,
 * layout and drawing, and layoutChildren keeps them in step with recycled rows.
 */
package net.cynefen.ares.framework.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import net.cynefen.ares.framework.R;

/**
 * ListView whose rows can be swiped to the left to uncover a delete button. A tap on the button
 * reaches the {@link BtnDeleteListern} with the row's position; a tap anywhere else closes the
 * open row.
 */
public class SlideDeleteListView extends ListView {

    /**
     * Told when the delete button of a row was tapped.
     */
    public interface BtnDeleteListern {
        /** @param position list position of the row, as in onItemClick */
        void deleteOnCliclListern(int position);
    }

    /**
     * Width of the delete button and the farthest a row can slide; converted to pixels in the
     * constructor.
     */
    private static final int BUTTON_WIDTH_DP = 80;
    /**
     * Milliseconds for the open and close settle animations.
     */
    private static final long SETTLE_DURATION = 150;

    private static final int TOUCH_IDLE = 0;
    private static final int TOUCH_SWIPING = 1;
    /** The touch began on the delete button of the open row. */
    private static final int TOUCH_ON_BUTTON = 2;
    /** The touch closed the open row and is swallowed. */
    private static final int TOUCH_SWALLOW = 3;

    /**
     * Distance in pixels a finger must travel before a drag can count as a swipe.
     */
    private final int mTouchSlop;
    private final int mButtonWidth;
    private final Paint mButtonPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mButtonText;
    /**
     * Button bounds in list coordinates; empty when no row is open or swiping, so contains() fails
     * for every touch.
     */
    private final Rect mButtonRect = new Rect();

    private BtnDeleteListern mBtnDeleteListern;
    private int mTouchMode = TOUCH_IDLE;
    private float mDownX;
    private float mDownY;
    /**
     * Position under the last down event, or INVALID_POSITION when it fell outside any row, which
     * blocks a swipe.
     */
    private int mDownPosition = INVALID_POSITION;
    /** The row being swiped or left open, and its list position. */
    private View mSwipeView;
    private int mSwipePosition = INVALID_POSITION;
    /**
     * True from openRow until closeRow; while set, every new gesture is captured by
     * dispatchTouchEvent.
     */
    private boolean mOpen;

    public SlideDeleteListView(Context context) {
        this(context, null);
    }

    public SlideDeleteListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SlideDeleteListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_WIDTH_DP,
                getResources().getDisplayMetrics());
        mButtonPaint.setColor(getResources().getColor(R.color.holo_red_light));
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                getResources().getDisplayMetrics()));
        mButtonText = getResources().getString(R.string.dialog_label_delete);
    }

    public void setBtnDelClickListener(BtnDeleteListern listener) {
        mBtnDeleteListern = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every gesture begins here, so the down point and its row are recorded before the list or
        // any row sees the event.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
            if (mOpen) {
                // A down on the open button arms a delete. A down anywhere else closes the row at
                // once, and the rest of that gesture is swallowed so it cannot also click a row or
                // scroll.
                mTouchMode = mButtonRect.contains((int) mDownX, (int) mDownY) ? TOUCH_ON_BUTTON : TOUCH_SWALLOW;
                if (mTouchMode == TOUCH_SWALLOW) {
                    closeRow(true);
                }
            } else {
                mTouchMode = TOUCH_IDLE;
            }
        }
        if (mTouchMode == TOUCH_ON_BUTTON || mTouchMode == TOUCH_SWALLOW) {
            // The open row's touches are handled here and never reach the rows.
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP && mTouchMode == TOUCH_ON_BUTTON
                    && mButtonRect.contains((int) ev.getX(), (int) ev.getY())) {
                // The position is saved before closeRow resets mSwipePosition. The listener runs
                // after the row is closed, and only when both the down and the up fell inside the
                // button.
                int position = mSwipePosition;
                closeRow(false);
                if (mBtnDeleteListern != null && position != INVALID_POSITION) {
                    mBtnDeleteListern.deleteOnCliclListern(position);
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchMode = TOUCH_IDLE;
            }
            // Returning true without calling super keeps the list from scrolling or clicking
            // during this gesture.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true the child receives a cancel, and later moves come to
        // onTouchEvent, where the swipe is started.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mTouchMode == TOUCH_IDLE && isHorizontalSwipe(ev)) {
            // Takes the swipe from a clickable child of the row.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Needs a row under the down point and a move past the slop that is more horizontal than
        // vertical; with slop 16, dx -20 and dy 8 qualifies, dx -20 and dy 25 does not.
        return mDownPosition != INVALID_POSITION && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == TOUCH_IDLE && isHorizontalSwipe(ev)) {
                    // Child index is the list position minus the first visible position; null when
                    // that row has scrolled out.
                    View row = getChildAt(mDownPosition - getFirstVisiblePosition());
                    if (row != null) {
                        mTouchMode = TOUCH_SWIPING;
                        mSwipeView = row;
                        mSwipePosition = mDownPosition;
                        // Drops the press and any pending click or long click of the row.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        // Stops parents such as a ViewPager or scroll container from taking over
                        // the horizontal drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mTouchMode == TOUCH_SWIPING) {
                    // Clamped between -mButtonWidth and 0, so rightward drags leave the row in
                    // place; with a 240 px button, a drag of -300 gives -240.
                    float translation = Math.max(-mButtonWidth, Math.min(0, ev.getX() - mDownX));
                    mSwipeView.setTranslationX(translation);
                    updateButtonRect();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchMode == TOUCH_SWIPING) {
                    mTouchMode = TOUCH_IDLE;
                    // Past half the button width the row snaps open, otherwise back; with 240 px,
                    // a row released at -130 opens and one at -100 closes.
                    if (mSwipeView.getTranslationX() < -mButtonWidth / 2f) {
                        openRow();
                    } else {
                        closeRow(true);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Animates to the full button width and recomputes the button rect on every frame, so the
     * painted button and its tap area follow the row.
     */
    private void openRow() {
        mOpen = true;
        mSwipeView.animate().translationX(-mButtonWidth).setDuration(SETTLE_DURATION)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        updateButtonRect();
                        invalidate();
                    }
                }).start();
    }

    /** Slides the open (or half-swiped) row back; without animation it snaps back at once. */
    private void closeRow(boolean animate) {
        // State is cleared before the row is touched, so the button stops drawing and taking taps
        // at once, even while the row animates back.
        mOpen = false;
        final View row = mSwipeView;
        mSwipeView = null;
        mSwipePosition = INVALID_POSITION;
        mButtonRect.setEmpty();
        if (row == null) {
            return;
        }
        // Cancels a running open animation so the two animations do not fight over the
        // translation.
        row.animate().cancel();
        if (animate) {
            row.animate().translationX(0).setDuration(SETTLE_DURATION)
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            invalidate();
                        }
                    }).start();
        } else {
            // Clears the update listener set by an earlier animation on this row before snapping
            // it back.
            row.animate().setUpdateListener(null);
            row.setTranslationX(0);
        }
        invalidate();
    }

    private void updateButtonRect() {
        if (mSwipeView == null) {
            mButtonRect.setEmpty();
            return;
        }
        // The button spans from the row's laid-out right edge back by the current translation; at
        // -120 on a row ending at 720 it covers 600 to 720.
        int right = mSwipeView.getRight();
        int left = right + Math.round(mSwipeView.getTranslationX());
        mButtonRect.set(left, mSwipeView.getTop(), right, mSwipeView.getBottom());
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Recycled rows must not keep a swipe offset; an open row whose position now shows
        // another row (after a data change) is closed.
        View current = mSwipePosition == INVALID_POSITION ? null
                : getChildAt(mSwipePosition - getFirstVisiblePosition());
        // current differs when another view now sits at the saved position, or when that row
        // scrolled out and getChildAt gave null.
        if (mSwipeView != null && current != mSwipeView) {
            closeRow(false);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only the tracked row may stay translated; any other child with an offset is a reused
            // view and is reset.
            if (child != mSwipeView && child.getTranslationX() != 0) {
                child.animate().cancel();
                child.setTranslationX(0);
            }
        }
        // Rows may have moved during layout, so the button follows the row's new top and bottom.
        updateButtonRect();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the button lies on top of the strip the row uncovered.
        super.dispatchDraw(canvas);
        if (mSwipeView != null && !mButtonRect.isEmpty()) {
            canvas.save();
            canvas.clipRect(mButtonRect);
            canvas.drawRect(mButtonRect, mButtonPaint);
            // Puts the text's vertical middle at the rect centre: ascent is negative, so
            // subtracting half of descent plus ascent moves the baseline down.
            float baseline = mButtonRect.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            // The text stays centred on the full button width and is revealed as the row slides.
            float centerX = mSwipeView.getRight() - mButtonWidth / 2f;
            canvas.drawText(mButtonText, centerX, baseline, mTextPaint);
            canvas.restore();
        }
    }
}
