/*
 * Draws the picture as usual. While the drawing flag is on, it lays a translucent black rectangle
 * over the part not yet done and writes the percentage in the center. setProgress and setDrawing
 * both trigger a redraw.
 */
package net.cynefen.ares.chat.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image of a chat row that, while its picture is being sent or fetched, is covered by a shade
 * with the percentage done.
 */
public class ProgressImageView extends AppCompatImageView {

    private final Paint mShadePaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;
    private boolean mDrawing;
    private int mType;

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ARGB with alpha 0x99 (153 of 255), about 60% opaque black.
        mShadePaint.setColor(0x99000000);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // 14 sp converted to pixels, so the label follows the user's font size setting.
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Expected in 0 to 100; the shade's height scales with 100 minus this value.
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setDrawing(boolean drawing) {
        mDrawing = drawing;
        invalidate();
    }

    /**
     * 1 for a picture that is fetched (received, or sent from another client), 0 for one that is
     * sent from here.
     */
    public void setType(int type) {
        mType = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mDrawing) {
            return;
        }
        // The shade covers the part still to come, from the top down.
        canvas.drawRect(0, 0, getWidth(), getHeight() * (100 - mProgress) / 100f, mShadePaint);
        // The y coordinate is the text baseline, so the digits sit just above the vertical center.
        canvas.drawText(mProgress + "%", getWidth() / 2f, getHeight() / 2f, mTextPaint);
    }
}
