/*
 * Holds app-wide constants: service base URLs, the file provider authority, mail font-size bounds
 * and image cache settings.
 */
package net.cynefen.ares.framework.constant;

import android.os.Environment;

public class GlobalConstants {
    /**
     * Non-final and not initialized here, so each reads null until assigned.
     */
    public static String DISK_BASE_URL,EMAIL_BASE_URL,VMAIL_BASE_URL,BASE_WEBDAV_URL,BASE_PUSH_URL;

    public static final String OLD_BASE_URL = "https://oldmail.example";

    public static final String FILE_PROVIDER = "net.cynefen.file.provider";
    public static final int FUNCTION_GUIDE_VERSION = 4;

    /**
     * 字体大小设置的默认值
     */
    public static final int DEFAULT_MAIL_FONT = 100;

    /**
     * 字体大小设置的最大值
     */
    public static final int MAX_MAIL_FONT = 200;

    /**
     * 字体大小设置的最小值
     */
    public static final int MIN_MAIL_FONT = 0;

    /**
     * 300 MiB, i.e. 314,572,800 bytes, which fits in an int.
     */
    public static final int DISK_CACHE_SIZE = 300 * 1024 * 1024;
    public static final String DISK_CACHE_PATH = "image_cache";

    /**
     * Evaluated once, when the class loads.
     */
    public static final String PHOTO_DEF_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
}
