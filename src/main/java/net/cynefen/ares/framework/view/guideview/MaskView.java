/*
 * Full-window ViewGroup that paints the dim layer and places the guide's component views around
 * the target. onLayout asks the Guide for the target rect, widens it by the padding into
 * mHighlightRect and positions each child against it. onDraw then fills the whole view except the
 * highlight shape using an even-odd path. The target rect is refreshed only in onLayout, so
 * drawing relies on a layout pass having run. Touches are consumed or passed on as configured and
 * may dismiss the guide.
 */
package net.cynefen.ares.framework.view.guideview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The overlay of a {@link Guide}: a dark mask with the target cut out, and the components laid
 * out around the target.
 */
class MaskView extends ViewGroup {

    private final Guide mGuide;
    private final GuideBuilder.Configuration mConfiguration;
    /**
     * Pixels per dp, used to convert padding, corner radius and component offsets.
     */
    private final float mDensity;
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final RectF mTargetRect = new RectF();
    private final RectF mHighlightRect = new RectF();

    MaskView(Context context, Guide guide, GuideBuilder.Configuration configuration) {
        super(context);
        mGuide = guide;
        mConfiguration = configuration;
        mDensity = context.getResources().getDisplayMetrics().density;
        // Black at the configured alpha; at 255 nothing outside the highlight shows through.
        mMaskPaint.setColor(Color.argb(configuration.alpha, 0, 0, 0));
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        // ViewGroups skip onDraw by default; this lets the mask paint itself.
        setWillNotDraw(false);
    }

    void addComponent(View view, Component component) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.component = component;
        addView(view, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers, which is the full decor when Guide adds it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Fixed child sizes are honoured exactly; wrap or match sizes become at most the
            // mask's size.
            int ws = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : childWidthSpec;
            int hs = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : childHeightSpec;
            child.measure(ws, hs);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The target may have moved since the last layout, so its rect is read fresh here and
        // reused by onDraw.
        updateHighlight();
        RectF target = mHighlightRect;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Component component = ((LayoutParams) child.getLayoutParams()).component;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            float x;
            float y;
            switch (component.getAnchor()) {
                case Component.ANCHOR_LEFT:
                    // The child's right edge touches the highlight's left edge; a highlight at
                    // left 200 and a 150 px child give x 50.
                    x = target.left - w;
                    y = fitVertical(component, target, h);
                    break;
                case Component.ANCHOR_TOP:
                    x = fitHorizontal(component, target, w);
                    y = target.top - h;
                    break;
                case Component.ANCHOR_RIGHT:
                    x = target.right;
                    y = fitVertical(component, target, h);
                    break;
                case Component.ANCHOR_BOTTOM:
                    x = fitHorizontal(component, target, w);
                    y = target.bottom;
                    break;
                case Component.ANCHOR_OVER:
                default:
                    // Unknown anchor values fall back to centring over the highlight.
                    x = target.centerX() - w / 2f;
                    y = target.centerY() - h / 2f;
                    break;
            }
            // Offsets are in dp; at density 2, an X offset of 10 moves the child 20 px right.
            int left = Math.round(x + component.getXOffset() * mDensity);
            int top = Math.round(y + component.getYOffset() * mDensity);
            child.layout(left, top, left + w, top + h);
        }
    }

    /**
     * Gives the child's left edge along a top or bottom anchor; unknown fit values centre it. For
     * a highlight from 100 to 300 and width 80: start 100, end 220, centre 160.
     */
    private static float fitHorizontal(Component component, RectF target, int width) {
        switch (component.getFitPosition()) {
            case Component.FIT_START:
                return target.left;
            case Component.FIT_END:
                return target.right - width;
            case Component.FIT_CENTER:
            default:
                return target.centerX() - width / 2f;
        }
    }

    /**
     * Same as fitHorizontal but gives the top edge along a left or right anchor.
     */
    private static float fitVertical(Component component, RectF target, int height) {
        switch (component.getFitPosition()) {
            case Component.FIT_START:
                return target.top;
            case Component.FIT_END:
                return target.bottom - height;
            case Component.FIT_CENTER:
            default:
                return target.centerY() - height / 2f;
        }
    }

    /** Reads the target's place and widens (or narrows) it by the configured padding. */
    private void updateHighlight() {
        mGuide.getTargetRect(mTargetRect);
        // At density 2, padding 4 and target left 100, the highlight's left becomes 92.
        mHighlightRect.set(
                mTargetRect.left - mConfiguration.paddingLeft * mDensity,
                mTargetRect.top - mConfiguration.paddingTop * mDensity,
                mTargetRect.right + mConfiguration.paddingRight * mDensity,
                mTargetRect.bottom + mConfiguration.paddingBottom * mDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaskPath.reset();
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // An empty target rect leaves the whole view dark with no cut-out.
        if (!mConfiguration.overlayTarget && !mTargetRect.isEmpty()) {
            if (mConfiguration.graphStyle == GuideBuilder.SHAPE_CIRCLE) {
                // Half the longer side, so the circle encloses the whole highlight; a 200×80
                // highlight gives radius 100, reaching past it above and below.
                float radius = Math.max(mHighlightRect.width(), mHighlightRect.height()) / 2f;
                mMaskPath.addCircle(mHighlightRect.centerX(), mHighlightRect.centerY(), radius,
                        Path.Direction.CW);
            } else {
                float corner = mConfiguration.corner * mDensity;
                mMaskPath.addRoundRect(mHighlightRect, corner, corner, Path.Direction.CW);
            }
        }
        // Even-odd filling leaves the highlight shape, which lies inside the full rectangle,
        // unpainted.
        canvas.drawPath(mMaskPath, mMaskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mConfiguration.outsideTouchable) {
            // Touches go on to the window under the mask.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mConfiguration.autoDismiss) {
                mGuide.dismiss();
            }
            // Returning false on the down event means this view gets no further events of that
            // gesture.
            return false;
        }
        // Dismisses on release, not on press, so the whole tap is consumed by the mask before it
        // is removed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mConfiguration.autoDismiss) {
            mGuide.dismiss();
        }
        return true;
    }

    /**
     * Carries the component so onLayout can read its anchor, fit and offsets for each child.
     */
    static class LayoutParams extends ViewGroup.LayoutParams {
        Component component;

        LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
