/*
 * Stand-in for the statuslib StatusUtil (not served): sets the window's status bar colour and
 * system UI flags directly.
 */
package crossoverone.statuslib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusUtil {

    private StatusUtil() {
    }

    /** Paints the status bar with {@code color}. */
    public static void setUseStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Paints the status bar with {@code color} laid over {@code surfaceColor}, so a (partly)
     * transparent colour shows the surface colour beneath it.
     */
    public static void setUseStatusBarColor(Activity activity, int color, int surfaceColor) {
        setUseStatusBarColor(activity, blend(color, surfaceColor));
    }

    /**
     * @param invade whether the content is laid out beneath the status bar
     * @param darkIcons whether the status bar icons and text are drawn dark (API 23+)
     */
    public static void setSystemStatus(Activity activity, boolean invade, boolean darkIcons) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (invade) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }
        decor.setSystemUiVisibility(flags);
    }

    /** Source-over compositing of {@code top} onto {@code bottom}. */
    private static int blend(int top, int bottom) {
        int topAlpha = Color.alpha(top);
        int bottomAlpha = Color.alpha(bottom);
        int outAlpha = topAlpha + bottomAlpha * (255 - topAlpha) / 255;
        if (outAlpha == 0) {
            return Color.TRANSPARENT;
        }
        int r = mix(Color.red(top), topAlpha, Color.red(bottom), bottomAlpha, outAlpha);
        int g = mix(Color.green(top), topAlpha, Color.green(bottom), bottomAlpha, outAlpha);
        int b = mix(Color.blue(top), topAlpha, Color.blue(bottom), bottomAlpha, outAlpha);
        return Color.argb(outAlpha, r, g, b);
    }

    private static int mix(int top, int topAlpha, int bottom, int bottomAlpha, int outAlpha) {
        return (top * topAlpha + bottom * bottomAlpha * (255 - topAlpha) / 255) / outAlpha;
    }
}
