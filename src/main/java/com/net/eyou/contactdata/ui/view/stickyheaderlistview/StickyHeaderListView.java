/*
 * Extends SwipeListView to draw a snapshot of the current group header pinned at the top of the
 * list while it scrolls. A scroll listener finds the header that owns the first visible row (that
 * row itself or the nearest header above it) and calls ensureStickyViewForPosition, which renders
 * part of that header to a bitmap and computes mTranslateY, the offset by which the next header
 * pushes it up. dispatchDraw then paints the bitmap over the children, clipped to its own size.
 * The adapter, directly or wrapped in a HeaderViewListAdapter, must implement
 * StickyHeaderListAdapter, otherwise the listener does nothing. The bitmap is rebuilt only when
 * the section changes and is recycled on detach or when no header applies.
 */
package com.net.eyou.contactdata.ui.view.stickyheaderlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

public class StickyHeaderListView extends SwipeListView {
    /**
     * Only ever set to zero or a negative value, so the pinned image can slide up but never down.
     */
    int mTranslateY = 0;//吸附在顶部的header距离上一个header的距离


    /**
     * 分类标示的背景图
     */
    private Bitmap stickyHeaderBitmap;

    private Paint paint;

    public StickyHeaderListView(Context context) {
        super(context);
        init();
    }

    public StickyHeaderListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public StickyHeaderListView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    private void init() {
        paint = new Paint();
        // All sticky state is updated from this listener, on every scroll callback.
        setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // not used
            }

            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleCount, int totalItemCount) {
                StickyHeaderListAdapter stickyAdapter = getStickyAdapter();
                if (stickyAdapter == null) {
                    return;
                }
                // A header that is the first visible row and sits flush with the top padding is
                // fully visible, so no copy is pinned; once it is partly scrolled off, its
                // snapshot is pinned instead.
                if (stickyAdapter.isGroupHeader(firstVisibleItem)) {
                    View firstVisibleItemView = getChildAt(0);
                    if (firstVisibleItemView.getTop() == getPaddingTop()) {
                        recycleBitmap();
                        // Resetting to -1 forces the next ensureStickyViewForPosition to rebuild
                        // the bitmap that was just recycled.
                        curSectionPosition = -1;
                    } else {
                        ensureStickyViewForPosition(firstVisibleItem, firstVisibleItem, visibleCount);
                    }
                } else {
                    // Returns -1 when the rows above the first visible row contain no header, in
                    // which case nothing is pinned.
                    int sectionPosition = findCurrentHeaderPosition(firstVisibleItem);
                    if (sectionPosition > -1) {
                        ensureStickyViewForPosition(sectionPosition, firstVisibleItem, visibleCount);
                    } else {
                        recycleBitmap();
                        curSectionPosition = -1;
                    }
                }
            }
        });
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmap();
    }

    /**
     * Nulling the field also stops dispatchDraw from drawing anything.
     */
    private void recycleBitmap() {
        if (stickyHeaderBitmap != null && !stickyHeaderBitmap.isRecycled()) {
            stickyHeaderBitmap.recycle();
        }
        stickyHeaderBitmap = null;
    }


    /**
     * ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are added,
     * so that wrapper is unwrapped before checking for the sticky interface.
     */
    private StickyHeaderListAdapter getStickyAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof StickyHeaderListAdapter) {
            return (StickyHeaderListAdapter) adapter;
        } else if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (adapter instanceof StickyHeaderListAdapter) {
                return (StickyHeaderListAdapter) adapter;
            }
        }
        return null;
    }

    /**
     * isGroupHeader marks the adapter positions that start a group, and
     * getStickyHeaderViewResorceId gives the id of the child inside that header row which is
     * captured as the pinned image.
     */
    public interface StickyHeaderListAdapter {
        boolean isGroupHeader(int position);

        int getStickyHeaderViewResorceId(int position);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children makes the pinned image cover the rows beneath it.
        super.dispatchDraw(canvas);
        if (stickyHeaderBitmap != null) {
            int left = getListPaddingLeft();
            int top = getListPaddingTop();
            canvas.save();
            int layoutHeight = stickyHeaderBitmap.getHeight();
            // The clip keeps the image inside its slot at the top padding. With height 40 and
            // mTranslateY -15, the image is drawn 15 px higher and only its lower 25 px remain
            // visible.
            canvas.clipRect(left, top, left + stickyHeaderBitmap.getWidth(), top + layoutHeight);
            canvas.translate(left, top + mTranslateY);
            if (!stickyHeaderBitmap.isRecycled()) {
                canvas.drawBitmap(stickyHeaderBitmap, 0, 0, paint);
            }
            canvas.restore();
        }
    }

    /**
     * 当前可能吸附上界面上的group position
     */
    int curSectionPosition = -1;
    /**
     * Gap between the next header's top and the bottom of the pinned image, negative once they
     * overlap.
     */
    int mSectionsDistanceY;

    void ensureStickyViewForPosition(int sectionPosition, int firstVisibleItem, int visibleCount) {
        int viewCount = visibleCount;
        // With fewer than two visible rows, nothing is pinned.
        if (viewCount < 2) {
            recycleBitmap();
            return;
        }
        // getView with a null convertView builds a fresh, detached row, so the snapshot is taken
        // only when the section changes.
        if (curSectionPosition != sectionPosition) {
            stickyHeaderBitmap = converViewToBitMap(getAdapter().getView(sectionPosition, null, this), getStickyAdapter().getStickyHeaderViewResorceId(sectionPosition));
            curSectionPosition = sectionPosition;
        }
        if (stickyHeaderBitmap == null)
            return;

        int nextSectionPosition = sectionPosition + 1;
        if (nextSectionPosition < getCount()) {
            // The search covers the visible rows after the current header. For example, with
            // firstVisibleItem 10, sectionPosition 8 and visibleCount 6, it scans 7 positions
            // starting at 9.
            int remainShowCount = findFirstVisibleHeaderPosition(nextSectionPosition, viewCount - (nextSectionPosition - firstVisibleItem));
            if (remainShowCount > -1) {
                // Children are indexed from the first visible position, so the adapter position is
                // shifted by firstVisibleItem.
                View nextHeader = getChildAt(remainShowCount - firstVisibleItem);
                //This must be layouted!
                int nowHeaderHeight = stickyHeaderBitmap.getHeight() + getPaddingTop();
                // With a 40 px bitmap, no top padding and the next header's top at 25, the
                // distance is -15 and the pinned image rises 15 px; with the top at 50, the
                // distance is 10 and the offset stays 0.
                mSectionsDistanceY = nextHeader.getTop() - nowHeaderHeight;
                if (mSectionsDistanceY < 0) {
                    //mTranslateY ==0 显示实现当前吸附栏的连续性，如果不是大于0，也就是有header吸附上来，上一个吸附栏从0开始上滑
                    mTranslateY = mSectionsDistanceY;
                } else {
                    mTranslateY = 0;
                }
            } else {
                mTranslateY = 0;
            }

        }
    }

    /**
     * 看看有无下一个header，以确定是否推动吸顶的item
     *
     * @return -1没有下一个header
     */
    int findFirstVisibleHeaderPosition(int firstSearchPosition, int viewCount) {
        StickyHeaderListAdapter stickyAdapter = getStickyAdapter();
        int adpaterCount = getAdapter().getCount();
        if (getLastVisiblePosition() >= adpaterCount) {
            return -1;
        }
        // Clamps the scan to the adapter's end. With 20 items, start 18 and count 5, only
        // positions 18 and 19 are checked.
        if (firstSearchPosition + viewCount >= adpaterCount) {
            viewCount = adpaterCount - firstSearchPosition;
        }
        for (int index = 0; index < viewCount; index++) {
            int headerPosition = firstSearchPosition + index;
            if (stickyAdapter.isGroupHeader(headerPosition)) {
                return headerPosition;
            }
        }
        return -1;
    }

    /**
     * 返回当前的可被吸附下来的position
     */
    int findCurrentHeaderPosition(int firstVisibleItem) {
        StickyHeaderListAdapter stickyAdapter = getStickyAdapter();
        if (firstVisibleItem >= getAdapter().getCount()) {
            return -1;
        }
        // Walks backward to position 0. The first header met owns the row, so the cost grows with
        // the distance to that header.
        for (int index = firstVisibleItem; index >= 0; index--) {
            if (stickyAdapter.isGroupHeader(index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Measures and lays out the detached row at the list's content width, then copies only the
     * drawing cache of the child with the given id, so the pinned image is that child rather than
     * the whole row.
     */
    private Bitmap converViewToBitMap(View view, int sectionTextViewResId) {
        view.setDrawingCacheEnabled(true);
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        if (viewParams == null) {
            viewParams = generateDefaultLayoutParams();
            view.setLayoutParams(viewParams);
        }
        // The layout height is read as a measure spec; an unspecified mode is measured exactly
        int heightMode = MeasureSpec.getMode(viewParams.height);
        int heightSize = MeasureSpec.getSize(viewParams.height);
        int viewMesureHeightMode = heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.EXACTLY : heightMode;
        // Width is the list width minus the list paddings, for example 1080 - 16 - 16 = 1048.
        int viewMesureWidthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getListPaddingLeft() - getListPaddingRight(),
                MeasureSpec.EXACTLY);

        view.measure(viewMesureWidthSpec, MeasureSpec.makeMeasureSpec(heightSize, viewMesureHeightMode));
        // The row has no parent, so it is laid out at the origin by hand before its children can
        // be drawn into a cache.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache(true);
        View sectionTextView = view.findViewById(sectionTextViewResId);
        sectionTextView.setDrawingCacheEnabled(true);
        sectionTextView.buildDrawingCache(true);
        // createBitmap copies the cache, so the copy stays valid after the cache is disabled on
        // the next line.
        Bitmap bitmap = Bitmap.createBitmap(sectionTextView.getDrawingCache());
        sectionTextView.setDrawingCacheEnabled(false);
        return bitmap;
    }
}
