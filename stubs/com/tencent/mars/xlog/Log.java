/*
 * Stand-in for com.tencent.mars.xlog.Log, from Mars xlog, whose real library ships only Android
 * native code and cannot load under Robolectric. This is not the real xlog: nothing is written to
 * log files; each call is handed on to android.util.Log. Only the members this app calls are
 * present.
 */
package com.tencent.mars.xlog;

public class Log {

    /**
     * Logs at info level. The message is used as a String.format pattern only when arguments
     * are given, so a message with no arguments is logged as it is, even if it contains '%'.
     */
    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    /**
     * Logs the message and the stack trace of the throwable at error level.
     */
    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        android.util.Log.e(tag, format(format, args), tr);
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(format, args);
    }
}
