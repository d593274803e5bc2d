/*
 * Stand-in for com.tencent.mars.xlog.Log, from Mars xlog, whose real library ships only Android
 * native code and cannot load under Robolectric. This is not the real xlog: each call is handed
 * on to android.util.Log (unless the console is closed), and, once appenderOpen has been called,
 * also appended as plain text to a log file per day. Only the members this app calls are present.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    private static volatile boolean sConsoleLogOpen = true;

    private static File sLogDir;
    private static String sNamePrefix;
    private static File sCurrentFile;
    private static Writer sWriter;

    /**
     * Logs at info level. The message is used as a String.format pattern only when arguments
     * are given, so a message with no arguments is logged as it is, even if it contains '%'.
     */
    public static void i(String tag, String format, Object... args) {
        // Real xlog drops lines below its set log level, while this stub has no level and logs
        // every call.
        String msg = format(format, args);
        if (sConsoleLogOpen) {
            android.util.Log.i(tag, msg);
        }
        append("I", tag, msg);
    }

    /**
     * Logs the message and the stack trace of the throwable at error level.
     */
    public static void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        String msg = format(format, args);
        if (sConsoleLogOpen) {
            android.util.Log.e(tag, msg, tr);
        }
        StringWriter trace = new StringWriter();
        if (tr != null) {
            tr.printStackTrace(new PrintWriter(trace));
        }
        append("E", tag, msg + (tr == null ? "" : "\n" + trace));
    }

    /**
     * Whether lines also go to android.util.Log (the default).
     */
    public static void setConsoleLogOpen(boolean open) {
        sConsoleLogOpen = open;
    }

    /**
     * From now on, appends every line to logDir/namePrefix_yyyyMMdd.log of the day it is logged.
     */
    public static synchronized void appenderOpen(String logDir, String namePrefix) {
        closeWriter();
        sLogDir = new File(logDir);
        sNamePrefix = namePrefix;
    }

    /**
     * Writes buffered lines out to the log file.
     */
    public static synchronized void appenderFlush() {
        if (sWriter != null) {
            try {
                sWriter.flush();
            } catch (IOException e) {
                android.util.Log.e("xlog", "can't flush " + sCurrentFile, e);
            }
        }
    }

    /**
     * The file the lines of the given day go to.
     */
    private static File getLogFile(Date day) {
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day);
        // Real xlog writes its own compressed .xlog files, which need a decoder, whereas these are
        // plain text files with a .log suffix.
        return new File(sLogDir, sNamePrefix + "_" + date + ".log");
    }

    private static synchronized void append(String level, String tag, String msg) {
        if (sLogDir == null) {
            return;
        }
        Date now = new Date();
        File file = getLogFile(now);
        try {
            if (sWriter == null || !file.equals(sCurrentFile)) {
                closeWriter();
                if (!sLogDir.exists() && !sLogDir.mkdirs()) {
                    return;
                }
                sWriter = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                sCurrentFile = file;
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
            sWriter.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.e("xlog", "can't write " + file, e);
            closeWriter();
        }
    }

    private static void closeWriter() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException ignored) {
                // The file is left as far as it was written.
            }
        }
        sWriter = null;
        sCurrentFile = null;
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
