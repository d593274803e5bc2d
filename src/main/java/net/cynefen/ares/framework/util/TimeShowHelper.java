package net.cynefen.ares.framework.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Short time labels for mail and chat lists, in the language chosen in the app: the time for
 * today, "yesterday" and the time for yesterday, month and day within this year, the full date
 * for earlier years.
 */
public class TimeShowHelper {

    private static volatile Locale sLocale = Locale.getDefault();

    /**
     * Sets the language of the labels; called when the app's language changes.
     */
    public static void init(Locale locale) {
        sLocale = locale == null ? Locale.getDefault() : locale;
    }

    public static String getTimeShowString(long timeMillis) {
        return getTimeShowString(new Date(timeMillis));
    }

    /**
     * For example at noon on 2024-03-10, in English: 09:30 that day gives "09:30", the day before
     * gives "Yesterday 09:30", 2024-01-05 gives "Jan 5" and 2023-12-31 gives "2023/12/31". Null
     * gives "".
     */
    public static String getTimeShowString(Date date) {
        if (date == null) {
            return "";
        }
        Locale locale = sLocale;
        boolean chinese = Locale.CHINESE.getLanguage().equals(locale.getLanguage());

        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        String pattern;
        if (isSameDay(time, now)) {
            pattern = "HH:mm";
        } else if (isSameDay(time, yesterday)) {
            pattern = chinese ? "'\u6628\u5929' HH:mm" : "'Yesterday' HH:mm";
        } else if (time.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = chinese ? "M'\u6708'd'\u65e5'" : "MMM d";
        } else {
            pattern = "yyyy/MM/dd";
        }
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
