/*
 * Dumps logcat into a new timestamped file in a given directory on a background thread. It then
 * appends app and device details and clears the logcat buffer. sendLog stores the listener on the
 * singleton and starts a CollectLogTask, and that task notifies the listener before and after the
 * work. The listener field is shared, so a second sendLog before the first finishes redirects both
 * tasks' callbacks to the newer listener. mqttConnetLog separately appends MQTT connection text to
 * a log file when a preference switch is on.
 */
package net.cynefen.ares.framework.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.DeviceUuidFactory;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.util.SystemTool;

/**
 * 应用日志收集
 *
 */

public class LogCollector {

    public static final String TAG = LogCollector.class.getSimpleName();
    public static final String LOG_TAG = "MailChat";
    public static final String LOG_FILE_NAME = "log.txt";
    /**
     * This is not a cap on total lines. It only sets when buffered lines are flushed to the file:
     * every 1001 appended lines, as traced in saveLog.
     */
    private static final int MAX_LOG_LINES = 1000;

    /**
     * Every line written ends with CRLF, including logcat lines whose own endings readLine strips.
     */
    private static final String LINE_SEPARATOR = "\r\n";
    /**
     * Used in the logcat filter, so entries with this tag are kept at every level.
     */
    public static final String LOG_COLLECTOR_TAG = "LogCollector";
    private static LogCollector instance;
    private Context mContext = MailChatApplication.getInstance();
    private CollectLogTask mTask;
    /**
     * Overwritten by each sendLog and read by whichever task reports next.
     */
    private CreateLogListener mSendLogListener;

    /**
     * Creates the instance lazily on first call and returns the same object afterwards.
     */
    public static LogCollector getInstance() {
        if (instance == null) {
            instance = new LogCollector();
        }
        return instance;
    }

    /**
     * THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queuing on AsyncTask's serial
     * default. logPath must be an existing directory, or createTempFile fails and the listener
     * gets createLogFileFailed.
     */
    public void sendLog(String logPath, CreateLogListener sendLogListener) {
        mSendLogListener = sendLogListener;
        mTask = new CollectLogTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logPath);
    }

    public interface CreateLogListener {
        void createLogFileStart();

        void createLogFileSuccess(File log);

        void createLogFileFailed();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a pool
     * thread.
     */
    private class CollectLogTask extends AsyncTask<String, Void, File>
 {
        @Override
        protected void onPreExecute() {
            if (mSendLogListener != null) {
                mSendLogListener.createLogFileStart();
            }
        }

        @Override
        protected File doInBackground(String... params) {

            return saveLog(params[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            // The file is null only if createLogFile threw. An IOException after creation still
            // returns the file, so success is reported for a file that may be only partly written.
            if (file != null) {
                if (mSendLogListener != null) {
                    mSendLogListener.createLogFileSuccess(file);
                }

            }else{
                if (mSendLogListener != null) {
                    mSendLogListener.createLogFileFailed();
                }
            }
        }
    }

    /**
     * 保存应用内日志至指定目录
     */
    private File saveLog(String path) {
        FileOutputStream fileOutputStream = null;
        BufferedReader reader = null;
        Process proc = null;
        File logFile = null;

        try {
            StringBuilder sb = new StringBuilder();
            logFile = createLogFile(path);
            // The false flag truncates, though createTempFile has just made a new empty file
            // anyway.
            fileOutputStream = new FileOutputStream(logFile, false);

            // "-d" dumps the buffer and exits, and "-v threadtime" adds date, time, pid and tid.
            // The two filters keep every level for the LogCollector tag and only errors and above
            // for all other tags.
            List<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("threadtime");
            commandLine.add(LOG_COLLECTOR_TAG+":V");
            commandLine.add("*:E");

            proc = Runtime.getRuntime().exec(
                    commandLine.toArray(new String[commandLine.size()]));
            reader = new BufferedReader(new InputStreamReader(
                    proc.getInputStream()));
            // Seeding the header as the first line lets the do-while write it before any output is
            // read, so even empty logcat output yields a one-line file.
            String logLine = "Start collecting the log";
            int line = 0;

            do {
                sb.append(logLine);
                sb.append(LINE_SEPARATOR);
                // line holds its value before the increment. Appends 1 to 1000 see 0 to 999 and
                // just buffer, while append 1001 sees 1000, so the buffer is written and line
                // resets to 0.
                if (line++ < MAX_LOG_LINES) {
                } else {
                    fileOutputStream.write(sb.toString().getBytes());
                    sb.delete(0, sb.length());
                    line = 0;
                }
                logLine = reader.readLine();
            } while (logLine != null);

            // Writes whatever remains after the last full chunk.
            if (sb.length() > 0) {
                fileOutputStream.write(sb.toString().getBytes());
            }

            fileOutputStream.write("\r\n======================\r\n".getBytes());
            fileOutputStream.write(buildLogBody().getBytes());

            //创建成功后清除缓存
            clearLogCache();

        } catch (IOException e) {
            // An IOException skips the rest of the writing and the logcat clear, and the file, if
            // created, is still returned.
            Log.e(LOG_TAG, "Save log failed", e);
        } finally {
            // Each close has its own try so that a failure on one does not skip the others.
            // destroy ends logcat if reading stopped early.
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Exception e) {}

            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {}

            if (proc != null)
                proc.destroy();
        }

        return logFile;
    }

    /**
     * 封装LogBody
     */
    private String buildLogBody(){
        // %-20s pads each label to 20 characters, so "Model:" is followed by 14 spaces and then
        // the value. The last field has no trailing separator.
        String logBody = "";

        logBody += String.format("%-20s%s", "MailChat Version:", SystemTool.getAppVersionName(mContext)) + LINE_SEPARATOR;
        logBody += String.format("%-20s%s", "Client ID:", new DeviceUuidFactory(mContext).getDeviceUuid().toString()) + LINE_SEPARATOR;
        logBody += String.format("%-20s%s", "User ID:", GlobalPreferences.getUserId()) + LINE_SEPARATOR;
        logBody += String.format("%-20s%s", "Model:", Build.MODEL) + LINE_SEPARATOR;
        logBody += String.format("%-20s%s", "Fingerprint:", Build.FINGERPRINT);

        return logBody;
    }

    private File createLogFile(String path) throws IOException{
        // The prefix is "log_", the timestamp and "_", and the suffix ".txt" is cut from
        // LOG_FILE_NAME at its first dot. createTempFile inserts random characters between them,
        // so two calls in the same second still get distinct files.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = dateFormat.format(new Date());
        String fileName = "log_" + timeStamp + "_";
        String fileSuffix = LOG_FILE_NAME.substring(LOG_FILE_NAME.indexOf("."));
        File file = new File(path);

        return File.createTempFile(fileName, fileSuffix, file);
    }

    /**
     * "logcat -c" empties the log buffer. It runs only after a successful write, so the next dump
     * starts from the entries logged after this one.
     */
    private void clearLogCache() {
        Process proc = null;
        List<String> commandLine = new ArrayList<String>();
        commandLine.add("logcat");
        commandLine.add("-c");
        proc = null;
        try {
            proc = Runtime.getRuntime().exec(
                    commandLine.toArray(new String[commandLine.size()]));
            // consume stderr and stdout so that process does not block.
            StreamConsumer errorConsumer = new StreamConsumer(
                    proc.getErrorStream());
            StreamConsumer outputConsumer = new StreamConsumer(
                    proc.getInputStream());
            errorConsumer.start();
            outputConsumer.start();

            // Blocks the background thread until logcat exits. A nonzero exit code is only logged.
            int result = proc.waitFor();

            if (result != 0) {
                Log.e(TAG, " clearLogCache proc.waitFor() != 0");
            }
        } catch (Exception e) {
            Log.e(TAG, "clearLogCache failed", e);
        } finally {
            try {
                proc.destroy();
            } catch (Exception e) {
                Log.e(TAG, "clearLogCache failed", e);
            }
            proc = null;
        }
    }

    /**
     * Reads a stream line by line on its own thread until end of stream. With the one-argument
     * constructor the list is null and lines are discarded, while with the two-argument one each
     * line is appended to the caller's list from this thread.
     */
    class StreamConsumer extends Thread {
        InputStream is;
        List<String> list;

        StreamConsumer(InputStream is) {
            this.is = is;
        }

        StreamConsumer(InputStream is, List<String> list) {
            this.is = is;
            this.list = list;
        }

        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String oneLine;
                while ((oneLine = br.readLine()) != null) {
                    if (list != null) {
                        list.add(oneLine);
                    }
                }
            } catch (IOException e) {
                // A read error ends the draining after printing the stack trace.
                e.printStackTrace();
            }
        }
    }

    /**
     * synchronized on the singleton, so concurrent calls write one at a time. It returns without
     * writing when the MQTT log switch is off, and otherwise passes "mqtt", the log directory,
     * "MqttConnet" and the text to MLog.write2Txt.
     */
    public synchronized void mqttConnetLog(Context context, String log) {
        if (!GlobalPreferences.isMqttConnetLogSwitch()) {
            return;
        }

        MLog.write2Txt("mqtt", new File(PathUtil.getInstance().getLogDir(context)), "MqttConnet", log);
    }
}
