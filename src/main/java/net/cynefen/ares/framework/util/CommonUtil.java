package net.cynefen.ares.framework.util;

import android.os.Environment;

/**
 * Storage checks.
 */
public class CommonUtil {

    /**
     * Whether external storage is mounted for reading and writing.
     */
    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
