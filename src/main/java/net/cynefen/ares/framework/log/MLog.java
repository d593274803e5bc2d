/*
 * Thin static wrappers over android.util.Log, with tagless variants logging under "LogCollector".
 * write2Txt appends a timestamped line to a text file instead of logcat and falls back to logcat
 * when it cannot. It is synchronized so lines from several threads are not interleaved within the
 * file.
 */
package net.cynefen.ares.framework.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * The app's log, on android.util.Log. Messages without a tag go under LogCollector's tag, which
 * LogCollector collects from logcat.
 */
public class MLog {

    /**
     * Tag used by the overloads that take no tag.
     */
    private static final String TAG = "LogCollector";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * String.valueOf turns a null message into "null" instead of failing.
     */
    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Logs the JSON string as given at debug level, without reformatting.
     */
    public static void json(String tag, String json) {
        Log.d(tag, json);
    }

    /**
     * Appends a timestamped line to the file "name.txt" in dir.
     */
    public static synchronized void write2Txt(String name, File dir, String tag, String msg) {
        // A directory that cannot be created is reported to logcat and the line is dropped.
        if (!dir.exists() && !dir.mkdirs()) {
            e(tag, "can't create " + dir);
            return;
        }
        // A new formatter per call; timestamps have millisecond precision and Locale.US keeps the
        // digits ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // Opened in append mode, so earlier lines stay and the file is created on first write.
            writer = new FileWriter(new File(dir, name + ".txt"), true);
            writer.write(time + " " + tag + ": " + msg + "\n");
        } catch (IOException ex) {
            e(tag, "can't write " + name, ex);
        } finally {
            // closeQuietly accepts null, covering the case where FileWriter could not be opened.
            IOUtils.closeQuietly(writer);
        }
    }
}
