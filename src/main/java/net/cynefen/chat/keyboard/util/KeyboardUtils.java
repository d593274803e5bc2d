/*
 * Adds a full-screen check to the framework's keyboard helpers, whose closeSoftKeyboard
 * ChatInputMenuBar calls.
 */
package net.cynefen.chat.keyboard.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * The framework's soft keyboard helpers, and whether a window is full screen.
 */
public class KeyboardUtils extends net.cynefen.ares.framework.util.KeyboardUtils {

    /**
     * True only when FLAG_FULLSCREEN is set; the mask keeps that bit apart from the other window
     * flags.
     */
    public static boolean isFullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }
}
