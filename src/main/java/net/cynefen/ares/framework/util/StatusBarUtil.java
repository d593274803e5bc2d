/*
 * Sets the window's status bar color from an RGB color and a separate alpha, on API 21 and later
 * only.
 */
package net.cynefen.ares.framework.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colors the status bar.
 */
public class StatusBarUtil {

    /**
     * Sets the status bar to color at the given opacity (0 transparent, 255 opaque). Status bar
     * colors exist from Lollipop on; earlier systems are left as they are.
     */
    public static void setColor(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // Out-of-range alpha is clamped, e.g. 300 becomes 255 and -5 becomes 0.
        int a = Math.max(0, Math.min(255, alpha));
        Window window = activity.getWindow();
        // Translucent status has to be cleared and system bar backgrounds enabled, or
        // setStatusBarColor shows no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The color's own alpha is dropped; only the given opacity applies.
        window.setStatusBarColor(Color.argb(a, Color.red(color), Color.green(color), Color.blue(color)));
    }
}
