package net.cynefen.ares.framework.util;

import android.content.Context;
import android.util.TypedValue;

import net.cynefen.ares.framework.R;

/**
 * Toolbar measures from the theme.
 */
public class ToolbarUtils {

    private static final float DEFAULT_TOOLBAR_HEIGHT_DP = 56f;

    /**
     * The theme's actionBarSize in pixels, or 56dp if the theme doesn't set it.
     */
    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data,
                    context.getResources().getDisplayMetrics());
        }
        return DensityUtil.dip2px(context, DEFAULT_TOOLBAR_HEIGHT_DP);
    }
}
