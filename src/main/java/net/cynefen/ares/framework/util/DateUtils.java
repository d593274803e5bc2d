package net.cynefen.ares.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text for server time stamps.
 */
public class DateUtils {

    /** Stamps below this are taken as seconds, larger ones as milliseconds (year 5138 in s). */
    private static final long MAX_SECONDS_STAMP = 100000000000L;

    /**
     * A Unix time stamp in seconds or milliseconds as "yyyy-MM-dd HH:mm" in local time, e.g.
     * "1700000000" gives "2023-11-14 22:13" in UTC. Text that is not a number is returned as it
     * is; null gives "".
     */
    public static String stampToDate(String stamp) {
        if (stamp == null) {
            return "";
        }
        long time;
        try {
            time = Long.parseLong(stamp.trim());
        } catch (NumberFormatException e) {
            return stamp;
        }
        if (Math.abs(time) < MAX_SECONDS_STAMP) {
            time *= 1000;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }
}
