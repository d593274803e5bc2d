/*
 * Draws one filled bar, one tab wide, whose left edge follows the page position a ViewPager
 * reports. setViewPager registers a page-change listener that stores the page position and its
 * fractional offset, then invalidates. onDraw turns those two values into pixels by dividing the
 * padded width by the adapter's page count. Until setViewPager is called, or while the adapter is
 * missing or empty, nothing is drawn.
 */
package net.cynefen.ares.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import net.cynefen.ares.framework.R;

/**
 * Bar under a row of equally wide tabs that marks the current page of a ViewPager and follows
 * the pager while it scrolls.
 */
public class SimpleIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private int mPosition;
    private float mPositionOffset;

    /**
     * Scroll callbacks are the main source of position: while dragging from page 1 toward page 2,
     * position stays 1 and the offset climbs from 0 toward 1.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mPosition = position;
            mPositionOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // A page chosen without scrolling (setCurrentItem without smooth scroll) still moves
            // the bar.
            if (mPositionOffset == 0f) {
                mPosition = position;
                invalidate();
            }
        }
    };

    public SimpleIndicator(Context context) {
        this(context, null);
    }

    public SimpleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.ac_base_blue));
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so it can no longer move the bar once another pager is
        // set.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        // Starts from the pager's current page with no offset, so the bar is placed before any
        // scroll callback arrives.
        mPosition = viewPager.getCurrentItem();
        mPositionOffset = 0f;
        viewPager.addOnPageChangeListener(mPageChangeListener);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        // With width 300, no padding and 3 pages, each tab is 100 px; at position 1 with offset
        // 0.5 the bar spans 150 to 250.
        float tabWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + (mPosition + mPositionOffset) * tabWidth;
        canvas.drawRect(left, getPaddingTop(), left + tabWidth, getHeight() - getPaddingBottom(), mPaint);
    }
}
