/*
 * Wraps the xlog library's file appender. startXlog runs once per process: it deletes day files
 * older than a week, sets whether lines also reach logcat and opens the appender in PathUtil's
 * xlog directory. generateXlog flushes the appender, then concatenates the kept files into one
 * timestamped text file in PathUtil's log directory, each under a header with its file name. Both
 * methods find the day files with listLogFiles, which matches names by prefix and suffix.
 * generateXlog does not check isStarted; with no files it returns a path that was never created,
 * and after a write error it deletes the partial output but still returns the path.
 */
package net.cynefen.ares.framework.log;

import android.content.Context;
import android.util.Log;

import net.cynefen.ares.framework.util.PathUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * The app's xlog: from startXlog on, the lines logged through com.tencent.mars.xlog.Log are kept
 * in one file per day under PathUtil's xlog dir (for a week), and generateXlog gathers them into
 * one file to send with feedback.
 */
public class XlogApi {

    /**
     * Tag for this class's own messages on android.util.Log.
     */
    private static final String TAG = XlogApi.class.getSimpleName();

    /**
     * File name prefix given to the appender; listLogFiles matches it followed by "_".
     */
    private static final String NAME_PREFIX = "MailChat";
    private static final String LOG_SUFFIX = ".log";
    /**
     * 7 days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private static final long KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** Set once startXlog has opened the log files of this process. */
    public static volatile boolean isStarted = false;

    /**
     * Opens the day log files and deletes those older than a week. Unless isDebug, the lines no
     * longer go to logcat as well.
     */
    public static synchronized void startXlog(Context context, boolean isDebug) {
        // Later calls do nothing, even with a different isDebug.
        if (isStarted) {
            return;
        }
        File dir = new File(PathUtil.getInstance().getXlogDir(context));
        // Age is judged by last modification time; a file last written 8 days ago falls before the
        // cutoff and is deleted.
        long oldest = System.currentTimeMillis() - KEEP_MILLIS;
        for (File file : listLogFiles(dir)) {
            if (file.lastModified() < oldest && !file.delete()) {
                Log.w(TAG, "can't delete old log " + file);
            }
        }
        // Set before the appender opens.
        com.tencent.mars.xlog.Log.setConsoleLogOpen(isDebug);
        com.tencent.mars.xlog.Log.appenderOpen(dir.getAbsolutePath(), NAME_PREFIX);
        isStarted = true;
    }

    /**
     * Writes the kept day files, oldest first, into a new file xlog_yyyyMMdd_HHmmss.txt in
     * PathUtil's log dir and returns it. The returned file does not exist when there is nothing
     * logged or it couldn't be written.
     */
    public static File generateXlog(Context context) {
        // Flushes buffered lines to the day files first, so the gathered copy holds the latest
        // lines.
        com.tencent.mars.xlog.Log.appenderFlush();
        File[] logs = listLogFiles(new File(PathUtil.getInstance().getXlogDir(context)));
        // Files sort by their path names.
        Arrays.sort(logs);
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File out = new File(PathUtil.getInstance().getLogDir(context), "xlog_" + time + ".txt");
        // With no day files nothing is written and the returned path does not exist.
        if (logs.length == 0) {
            return out;
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(out, false);
            for (File log : logs) {
                // Each file's content is preceded by a header line with its name, so the parts can
                // be told apart.
                os.write(("===== " + log.getName() + " =====\n").getBytes("UTF-8"));
                InputStream is = new FileInputStream(log);
                try {
                    IOUtils.copy(is, os);
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "can't write " + out, e);
            // A partly written output is deleted, so callers can use exists() to tell success.
            if (out.exists() && !out.delete()) {
                Log.w(TAG, "can't delete " + out);
            }
        } finally {
            IOUtils.closeQuietly(os);
        }
        return out;
    }

    /**
     * Keeps regular files named with the prefix plus "_" and ending in ".log"; subdirectories and
     * other files are ignored.
     */
    private static File[] listLogFiles(File dir) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return file.isFile() && name.startsWith(NAME_PREFIX + "_") && name.endsWith(LOG_SUFFIX);
            }
        });
        // listFiles returns null when the directory is missing or unreadable; that becomes an
        // empty array.
        return files == null ? new File[0] : files;
    }
}
