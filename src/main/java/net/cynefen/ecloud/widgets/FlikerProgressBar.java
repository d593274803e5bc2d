/*
 * Draws a rounded bar whose outline and filled part share the state's colour, with "text percent%"
 * centred on it. The state methods set the colour and label from resources. setProgress moves the
 * fill. Each of them calls invalidate, so onDraw repaints with the latest values.
 */
package net.cynefen.ecloud.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.cynefen.ecloud.R;

/**
 * A download's progress bar: the part done filled in the colour of its state (waiting, loading,
 * paused, finished), with the state and percentage written across it.
 */
public class FlikerProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress;
    private int mColor;
    private String mText;

    public FlikerProgressBar(Context context) {
        this(context, null);
    }

    public FlikerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converting 12 by scaledDensity gives 12sp in pixels, so the label follows the user's
        // font size.
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Sets colour and text before the first draw, so onDraw never paints an unset label.
        unBeginLoad();
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void unBeginLoad() {
        setState(R.color.disk_progress_wait, R.string.disk_progress_wait);
    }

    public void processingLoad() {
        setState(R.color.disk_progress_loading, R.string.disk_progress_loading);
    }

    public void pauseLoad() {
        setState(R.color.disk_progress_pause, R.string.disk_progress_pause);
    }

    public void finishLoad() {
        // Set before setState so the invalidate it triggers draws a full bar.
        mProgress = 100;
        setState(R.color.disk_progress_finish, R.string.disk_progress_finish);
    }

    private void setState(int color, int text) {
        // The arguments are resource ids, resolved now so onDraw uses ready values.
        mColor = getResources().getColor(color);
        mText = getResources().getString(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives round ends.
        float radius = getHeight() / 2f;
        // A 1px inset keeps the stroked outline inside the view bounds.
        mRect.set(1, 1, getWidth() - 1, getHeight() - 1);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        // The fill reuses the rect with only its right edge moved. For a width of 202 at 50%,
        // right = 1 + 200 × 0.5 = 101.
        mRect.right = 1 + (getWidth() - 2) * mProgress / 100f;
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // The text colour is set after both shapes, so the bar keeps the state colour.
        mPaint.setColor(getResources().getColor(R.color.disk_progress_text));
        // ascent is negative, so subtracting the mean of ascent and descent centres the glyphs
        // vertically on the middle line.
        float baseline = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText(mText + " " + mProgress + "%", getWidth() / 2f, baseline, mPaint);
    }
}
