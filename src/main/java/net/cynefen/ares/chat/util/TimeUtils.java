/*
 * Holds shared date formats, a helper that zeroes a Calendar's time fields to get today's local
 * midnight, and a strict 30-second proximity test. The format objects are created once at class
 * load, and the device locale is fixed at that moment.
 */
package net.cynefen.ares.chat.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date formats of the chat screens and file names, the start of today, and whether two message
 * times are close enough to share one time label.
 */
public class TimeUtils {
    public static final SimpleDateFormat DateFormatMDHM = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DateFormatHM = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Uses a fixed English locale, unlike the other formats, which take the device locale at class
     * load.
     */
    public static final SimpleDateFormat DataFormatENMMDD = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
    public static final SimpleDateFormat DateFormatYMDHMSSSS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * A compact pattern with no separators that sorts in time order, for example for file names.
     */
    public static final SimpleDateFormat DateFormatYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private static final long CLOSE_ENOUGH_MILLIS = 30 * 1000L;

    /**
     * Midnight at the start of today, local time.
     */
    public static long getTimesmorning() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the result is local midnight; at
        // 15:42, for example, it is 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isCloseEnough(long time1, long time2) {
        // Strictly less, and argument order does not matter: 10000 and 39999 are close, but 10000
        // and 40000 are not.
        return Math.abs(time1 - time2) < CLOSE_ENOUGH_MILLIS;
    }
}
