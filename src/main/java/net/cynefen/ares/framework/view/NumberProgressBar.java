package net.cynefen.ares.framework.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Horizontal progress bar that shows the percentage as a number; drawn by the numberprogressbar
 * library.
 */
public class NumberProgressBar extends com.daimajia.numberprogressbar.NumberProgressBar {

    public NumberProgressBar(Context context) {
        super(context);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
