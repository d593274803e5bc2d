/*
 * Turns one touch stroke over a 3x3 grid into an ordered list of shared Cell instances, and draws
 * the dots, the rings and the joining line. onTouchEvent starts over on ACTION_DOWN. It passes
 * each batched and current move point to moveTo and detectAndAddHit, which hit-test with hitCell,
 * insert a skipped middle dot and append through addCell. On ACTION_UP the listener gets a copy of
 * the list. mPattern and mPatternDrawLookup always hold the same cells, the list in drawn order
 * and the lookup for quick "already chosen" checks. onDraw reads both, together with the display
 * mode and the last finger position.
 */
package net.cynefen.ares.framework.view.lockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.R;

/**
 * A 3x3 grid of dots on which the user draws a gesture pattern by joining dots with one stroke.
 * The listener hears of the start, of every dot added and of the finished pattern.
 */
public class LockPatternView extends View {

    private static final int SIZE = 3;
    /** Radius of a dot, as a share of the cell side. */
    private static final float DOT_RADIUS_FACTOR = 0.08f;
    /** Radius of the ring around a chosen dot, as a share of the cell side. */
    private static final float RING_RADIUS_FACTOR = 0.3f;
    /** A touch nearer than this share of the cell side to a dot's centre hits the dot. */
    private static final float HIT_FACTOR = 0.35f;

    /**
     * One dot of the grid. The 9 instances are shared; {@link #of} returns them.
     */
    public static final class Cell implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * One instance per grid position, built in the static block, so cells can be compared by
         * reference.
         */
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Throws ArrayIndexOutOfBoundsException for a row or column outside 0 to 2.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /** A deserialized cell is replaced by the shared instance. */
        private Object readResolve() {
            // Keeps the one-instance-per-position rule after deserialization, so == comparisons
            // still hold.
            return of(row, column);
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    /** How the drawn pattern is shown. */
    public enum DisplayMode {
        /** Being drawn or accepted. */
        Correct,
        /** Rejected: drawn in the error colour. */
        Wrong
    }

    /**
     * Every list handed to these callbacks is a fresh copy, so a listener may keep or change it
     * without touching the view's state.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Chosen cells in drawn order. No cell appears twice, because detectAndAddHit checks the
     * lookup first, so nine is the most it holds.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>(SIZE * SIZE);
    /**
     * Mirror of mPattern as flags; addCell and resetPattern change both together.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[SIZE][SIZE];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mRegularColor;
    private final int mSuccessColor;
    private final int mErrorColor;

    private OnPatternListener mOnPatternListener;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    /**
     * Line width as a share of the cell side: with 100 px cells, 0.1 gives a 10 px line.
     */
    private float mDiameterFactor = 0.1f;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode = false;
    private boolean mEnableHapticFeedback = true;
    /**
     * Set when the first dot of a stroke is added and cleared on UP or CANCEL; onDraw extends the
     * line to the finger only while it is set.
     */
    private boolean mPatternInProgress = false;
    /**
     * -1 means no finger is down; onDraw tests for a value of at least 0 before drawing to the
     * finger.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRegularColor = getResources().getColor(R.color.ac_text_grey);
        mSuccessColor = getResources().getColor(R.color.lock_right_line);
        mErrorColor = getResources().getColor(R.color.gesture_red);

        mDotPaint.setStyle(Paint.Style.FILL);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        // Alpha 160 of 255. Paint.setColor also replaces the alpha, which is why onDraw applies it
        // again after setting the colour.
        mPathPaint.setAlpha(160);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /**
     * @param diameterFactor width of the drawn line as a share of a cell's side
     */
    public void setDiameterFactor(float diameterFactor) {
        mDiameterFactor = diameterFactor;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    /** In stealth mode the pattern is not drawn while it is made; a wrong pattern still is. */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        invalidate();
    }

    /** Removes the pattern and returns to the correct display mode. */
    public void clearPattern() {
        // Clears only the cells and the display mode; it does not clear mPatternInProgress and
        // tells the listener nothing.
        resetPattern();
    }

    /** Ignores touches from now on. */
    public void disableInput() {
        // While this flag is off, onTouchEvent returns false, so the touches are not consumed by
        // this view.
        mInputEnabled = false;
    }

    /**
     * The pattern as a string of one digit per cell, '1' to '9' counted row by row.
     */
    public static String patternToString(List<Cell> pattern) {
        // A null list gives the same result as an empty one.
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // Digit = '1' + row * 3 + column: cell (1,2) gives '1' + 5 = '6', cell (0,0) gives '1'
            // and cell (2,2) gives '9'.
            sb.append((char) ('1' + cell.getRow() * SIZE + cell.getColumn()));
        }
        return sb.toString();
    }

    /**
     * Empties the list and the lookup together and returns to Correct, so a Wrong display ends
     * when a new stroke begins.
     */
    private void resetPattern() {
        mPattern.clear();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                mPatternDrawLookup[row][column] = false;
            }
        }
        mPatternDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerXForColumn(int column) {
        // With 300 px of width and no padding, column 2 is centred at 0 + 2 * 100 + 50 = 250.
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerYForRow(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid is square: the smaller of the offered sides is used for both.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int side = Math.min(width, height);
        // For an UNSPECIFIED spec, getDefaultSize returns the suggested minimum, often 0, so
        // taking the minimum would shrink the grid to nothing; the constrained side is used
        // instead.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = height;
        }
        setMeasuredDimension(side, side);
    }

    /** Returns the cell under the point, or null. */
    private Cell hitCell(float x, float y) {
        // Example: with a cell side of 100 the hit radius is 35. The point (80,50) is 30 from the
        // centre (50,50) and hits cell (0,0). Since 35 is less than half a cell, hit circles never
        // overlap, and points between dots return null.
        float cellSide = Math.min(cellWidth(), cellHeight());
        float hitRadius = cellSide * HIT_FACTOR;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerXForColumn(column);
                float dy = y - centerYForRow(row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Adds the cell under the point, if it is not chosen yet. A dot lying straight between the
     * last chosen dot and this one is added first, as the stroke passes over it.
     */
    private Cell detectAndAddHit(float x, float y) {
        Cell cell = hitCell(x, y);
        // A miss, or a dot already chosen, adds nothing and returns null, so passing back over a
        // dot leaves the pattern unchanged.
        if (cell == null || mPatternDrawLookup[cell.getRow()][cell.getColumn()]) {
            return null;
        }
        if (mPattern.isEmpty()) {
            // The first dot starts the pattern, whether the stroke began on it or between dots.
            mPatternInProgress = true;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
        } else {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // A middle dot exists only when both steps are even. From (0,0) to (2,2) the steps are
            // 2 and 2, giving middle (1,1). From (0,0) to (2,1) the column step is 1, so no dot is
            // added. Java's % gives 0 for -2 as well, so strokes in reverse work the same way.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                int middleRow = last.getRow() + dRow / 2;
                int middleColumn = last.getColumn() + dColumn / 2;
                if (!mPatternDrawLookup[middleRow][middleColumn]) {
                    // The middle dot is added before the target, so the list keeps the order in
                    // which the stroke crossed the dots; the check above stops it being added
                    // twice.
                    addCell(Cell.of(middleRow, middleColumn));
                }
            }
        }
        addCell(cell);
        if (mEnableHapticFeedback) {
            // FLAG_IGNORE_VIEW_SETTING makes this fire even when the view's own haptic setting is
            // off, so only mEnableHapticFeedback decides. It fires once per target dot and not for
            // an inserted middle dot.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        return cell;
    }

    private void addCell(Cell cell) {
        mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            // A copy is passed, so later additions never change a list the listener holds.
            mOnPatternListener.onPatternCellAdded(new ArrayList<>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every touch starts from an empty pattern, even one that is still showing as
                // Wrong.
                resetPattern();
                Cell hit = detectAndAddHit(x, y);
                // resetPattern leaves mPatternInProgress as it was, so a flag left by a stroke
                // that never got UP or CANCEL is cleared here and reported.
                if (hit == null && mPatternInProgress) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternCleared();
                    }
                }
                mInProgressX = x;
                mInProgressY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Android batches several move samples into one event. Feeding each sample in turn
                // catches dots that a fast finger passed between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                moveTo(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                mInProgressX = -1;
                mInProgressY = -1;
                // A stroke that touched no dot ends with no callback at all.
                if (!mPattern.isEmpty()) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternDetected(new ArrayList<>(mPattern));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel is reported only if a dot had been chosen; otherwise only the finger
                // position is dropped.
                if (mPatternInProgress) {
                    mPatternInProgress = false;
                    resetPattern();
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternCleared();
                    }
                }
                mInProgressX = -1;
                mInProgressY = -1;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private void moveTo(float x, float y) {
        detectAndAddHit(x, y);
        mInProgressX = x;
        mInProgressY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellSide = Math.min(cellWidth(), cellHeight());
        // Stealth mode hides the chosen dots, the rings and the line, but never a Wrong pattern.
        boolean showPath = !mInStealthMode || mPatternDisplayMode == DisplayMode.Wrong;
        int activeColor = mPatternDisplayMode == DisplayMode.Wrong ? mErrorColor : mSuccessColor;

        // With a cell side of 100 the ring stroke is 2 px; at least 1 px keeps it visible on tiny
        // grids.
        mRingPaint.setStrokeWidth(Math.max(1f, cellSide * 0.02f));
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float cx = centerXForColumn(column);
                float cy = centerYForRow(row);
                boolean chosen = showPath && mPatternDrawLookup[row][column];
                mDotPaint.setColor(chosen ? activeColor : mRegularColor);
                canvas.drawCircle(cx, cy, cellSide * DOT_RADIUS_FACTOR, mDotPaint);
                if (chosen) {
                    mRingPaint.setColor(activeColor);
                    canvas.drawCircle(cx, cy, cellSide * RING_RADIUS_FACTOR, mRingPaint);
                }
            }
        }

        if (!showPath || mPattern.isEmpty()) {
            return;
        }
        mPathPaint.setColor(activeColor);
        mPathPaint.setAlpha(160);
        mPathPaint.setStrokeWidth(cellSide * mDiameterFactor);
        // rewind empties the path and keeps its memory, so rebuilding it on every frame allocates
        // nothing.
        mPath.rewind();
        for (int i = 0; i < mPattern.size(); i++) {
            Cell cell = mPattern.get(i);
            float cx = centerXForColumn(cell.getColumn());
            float cy = centerYForRow(cell.getRow());
            if (i == 0) {
                mPath.moveTo(cx, cy);
            } else {
                mPath.lineTo(cx, cy);
            }
        }
        // While the finger is down the line follows it from the last dot.
        if (mPatternInProgress && mInProgressX >= 0) {
            mPath.lineTo(mInProgressX, mInProgressY);
        }
        canvas.drawPath(mPath, mPathPaint);
    }
}
