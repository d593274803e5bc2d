/*
 * Draws a fixed 3x3 grid of dots where the cells of a given pattern are filled in the selected
 * colour and all others in the regular grey. setPattern and resetPattern rewrite the shared
 * boolean grid and request a redraw, and onDraw reads that grid on every paint. The grid is
 * indexed by the row and column of LockPatternView.Cell.
 */
package net.cynefen.ares.framework.view.lockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import net.cynefen.ares.framework.R;

/**
 * Small 3x3 preview of a gesture pattern: the dots of the pattern are filled, the others grey.
 */
public class LockPatternThumbailView extends View {

    private static final int SIZE = 3;
    /** Radius of a dot, as a share of the cell side. */
    private static final float DOT_RADIUS_FACTOR = 0.3f;

    /**
     * Indexed [row][column]; true marks a chosen dot, and only setPattern sets it.
     */
    private final boolean[][] mSelected = new boolean[SIZE][SIZE];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRegularColor;
    private final int mSelectedColor;

    public LockPatternThumbailView(Context context) {
        this(context, null);
    }

    public LockPatternThumbailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mRegularColor = getResources().getColor(R.color.ac_text_grey);
        mSelectedColor = getResources().getColor(R.color.lock_right_line);
    }

    /** Shows the given cells as chosen; the list is not kept. A null list shows none. */
    public void setPattern(List<LockPatternView.Cell> pattern) {
        // Clearing first means a new pattern replaces the old one instead of adding to it; a cell
        // listed twice just sets the same flag again.
        clearSelection();
        if (pattern != null) {
            for (LockPatternView.Cell cell : pattern) {
                // Cells exist only for rows and columns 0 to 2, because Cell.of indexes a 3x3
                // array, so these indices stay in range.
                mSelected[cell.getRow()][cell.getColumn()] = true;
            }
        }
        invalidate();
    }

    public void resetPattern() {
        clearSelection();
        invalidate();
    }

    private void clearSelection() {
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                mSelected[row][column] = false;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The padded area is split into three equal cells; for a 300 px square view with no
        // padding each cell is 100 px.
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
        float cellHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
        // With 100 px cells the radius is 100 * 0.3 = 30 px. The smaller side keeps the dots round
        // when the view is not square.
        float radius = Math.min(cellWidth, cellHeight) * DOT_RADIUS_FACTOR;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                mPaint.setColor(mSelected[row][column] ? mSelectedColor : mRegularColor);
                // Each dot sits in the middle of its cell, so column 0 of a 100 px cell is centred
                // at x = 50.
                float cx = getPaddingLeft() + column * cellWidth + cellWidth / 2f;
                float cy = getPaddingTop() + row * cellHeight + cellHeight / 2f;
                canvas.drawCircle(cx, cy, radius, mPaint);
            }
        }
    }
}
