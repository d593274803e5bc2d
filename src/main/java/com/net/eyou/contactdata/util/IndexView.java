/*
 * Draws the given index letters evenly down its height and turns touches into letter callbacks.
 * The letters come from updateIndexLetters. While the finger is down every event reports the
 * letter under it, even a repeat, and up or cancel reports the lift.
 */
package com.net.eyou.contactdata.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The index column of the local contact lists: it shows the first letters that the list holds
 * (updateIndexLetters) and reports the letter under the finger while it moves, then the lift.
 */
public class IndexView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty until updateIndexLetters runs, so nothing is drawn and touches pass through.
     */
    private String letters = "";
    private OnIndexTouchListener listener;

    public interface OnIndexTouchListener {
        void onIndexTouchMove(char letter);

        void onIndexTouchUp();
    }

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnIndexTouchListener(OnIndexTouchListener listener) {
        this.listener = listener;
    }

    /** The letters in their order, e.g. "ABK#". */
    public void updateIndexLetters(String letters) {
        this.letters = letters;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        float itemHeight = (float) getHeight() / letters.length();
        for (int i = 0; i < letters.length(); i++) {
            canvas.drawText(String.valueOf(letters.charAt(i)), getWidth() / 2f,
                    itemHeight * (i + 1) - itemHeight / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to the views below when there is no listener or no
        // letter to pick.
        if (listener == null || letters.isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            listener.onIndexTouchUp();
        } else {
            // E.g. letters "ABK#" on a 400px view with y 250 give 250/400*4 = 2, which is K; the
            // clamp turns drags above or below the view into the first or last letter.
            int index = (int) (event.getY() / getHeight() * letters.length());
            listener.onIndexTouchMove(letters.charAt(Math.max(0, Math.min(index, letters.length() - 1))));
        }
        return true;
    }
}
