/*
 * Paints a filled oval over the drawable's bounds with a text string centred on it. A Builder
 * gathers the intrinsic size, and buildRound adds the text and fill colour; the private
 * constructor copies them into two paints. draw sizes the text from the current bounds on every
 * call, so one drawable scales to any bounds it gets. Alpha and colour filter always go to both
 * paints together.
 */
package net.cynefen.ares.framework.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Letter avatar: a coloured circle with a short text (usually one letter) centred on it.
 * Built with {@code TextDrawable.builder().beginConfig().width(w).height(h).endConfig()
 * .buildRound(text, color)}.
 */
public class TextDrawable extends Drawable {

    private final String mText;
    private final int mWidth;
    private final int mHeight;
    private final Paint mShapePaint;
    private final Paint mTextPaint;
    /**
     * Reused on every draw so drawing allocates nothing per frame.
     */
    private final RectF mOval = new RectF();

    private TextDrawable(Builder builder) {
        // Null text becomes empty, so draw never passes null to drawText.
        mText = builder.mText == null ? "" : builder.mText;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;

        mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShapePaint.setColor(builder.mColor);
        mShapePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds that are not square give an ellipse, not a circle.
        mOval.set(bounds);
        canvas.drawOval(mOval, mShapePaint);

        // The text takes half of the smaller side, so it fits the circle at any size.
        float size = Math.min(bounds.width(), bounds.height()) / 2f;
        mTextPaint.setTextSize(size);
        // Centres the text vertically; for example, ascent -37 and descent 10 put the baseline
        // 13.5 px below the centre.
        float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, bounds.exactCenterX(), baseline, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mShapePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the oval are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    /**
     * Collects the size and builds the drawable; the config calls return the same builder.
     */
    public static class Builder {
        /**
         * Text and colour are set only by buildRound; mTextColor stays white because no setter
         * changes it.
         */
        private String mText;
        private int mColor = Color.GRAY;
        private int mTextColor = Color.WHITE;
        private int mWidth = -1;
        private int mHeight = -1;

        private Builder() {
        }

        /**
         * beginConfig and endConfig only return the builder; they mark the config block and change
         * nothing.
         */
        public Builder beginConfig() {
            return this;
        }

        /** Intrinsic width in pixels; -1 (the default) means none, the drawable fills its bounds. */
        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        /** Intrinsic height in pixels; -1 (the default) means none. */
        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * Each call builds a new drawable from the builder's current values. The drawable copies
         * those values, so reusing the builder with other text leaves earlier drawables unchanged.
         */
        public TextDrawable buildRound(String text, int color) {
            mText = text;
            mColor = color;
            return new TextDrawable(this);
        }
    }
}
