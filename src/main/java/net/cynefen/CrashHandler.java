/*
 * Installs itself as the process-wide default uncaught-exception handler and writes each crash to
 * crash.log in the app's external files directory. On a crash, a background thread writes the
 * stack trace, up to 500 logcat lines and client details, then passes the exception to the
 * previously installed handler; the crashing thread sleeps three seconds meanwhile. init must run
 * first, since it sets the context, the crash directory and the saved handler. On a later start,
 * checkLogAndNotify asks the user to upload or discard the log. Sending moves the log into the
 * crash directory under a timestamped name, sends it as a chat file, and prunes copies older than
 * seven days.
 */
package net.cynefen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatAccountManager;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.util.DeviceUuidFactory;
import net.cynefen.ares.framework.util.DialogHelper;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.uitools.VmailApplication;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Assigned only by init; makeSDCardCrashDirectory, sendCrashLog and clearOldCrashLog all build
     * paths from it.
     */
    public static String SD_CARD_CRASH_DIR ;
    public static final String CRASH_LOG_FILE_NAME = "crash.log";
    public static final String CRASH_LOG_FILE_COPY_PREFIX = "crash";
    private static final String LINE_SEPARATOR = "\r\n";
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms, which still fits in an int, so the int multiplication
     * gives the right value before it is widened to long.
     */
    private static final long CLEAR_CRASH_LOG_DURATION = 7 * 24 * 3600 * 1000; // 每隔7天,清除一次崩溃日志
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    // CrashHandler实例
    private static CrashHandler instance;
    // 程序的Context对象
    private Context mContext;

    /**
     * Caps how many logcat lines are copied into the crash log.
     */
    private static final int MAX_LOG_LINES = 500;

    /** 获取CrashHandler实例 ,单例模式 */
    public static CrashHandler getInstance() {

        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化
     *
     */
    public void init( Context context) {
        mContext = context;
        SD_CARD_CRASH_DIR = PathUtil.getInstance().getCrashDir(mContext);
        // The handler in place before this one is kept so that each crash is still passed on to it
        // once the log has been written.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // 用于捕获在UI线程抛出的未捕获异常
        Handler handler = new Handler(Looper.getMainLooper());
        // The posted Runnable runs a nested Looper.loop() on the main thread. A Throwable thrown
        // by a later main-thread message ends that nested loop in the catch and is only logged,
        // instead of reaching the uncaught-exception handler.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    Looper.loop();
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("uncaughtException", "error : ", e);
                }
            }
        });

        makeSDCardCrashDirectory();
    }

    private void makeSDCardCrashDirectory() {
        File file = new File(SD_CARD_CRASH_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException always returns true, so this branch never calls the default handler
        // directly. Instead, the crashing thread sleeps three seconds while
        // HandleUncaughtExceptTask writes the log and calls the default handler itself.
        if (!handleException(thread, ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3 * 1000l);
            } catch (InterruptedException e) {
                Log.e("uncaughtException", "error : ", e);
            }
        }
    }

    /**
     * 自定义错误处理,在后台线程中把异常和日志写入崩溃日志文件
     */
    private boolean handleException(Thread thread, Throwable ex) {

        // A null Throwable starts no task, but true is still returned.
        if (ex != null) {
            new HandleUncaughtExceptTask(thread,ex).start();
        }
        return true;
    }


   public void checkLogAndNotify(Activity activity){
       // Confirming the dialog sends the log; cancelling it deletes the log.
       if(getCrashLogFile().exists()){
           DialogHelper.getInstance().showDialog(activity,"未知原因退出","微邮上次由于未知原因关闭，是否上传日志文件帮助修复问题?","确定", "取消", new MaterialDialog.SingleButtonCallback() {
               @Override
               public void onClick(MaterialDialog dialog, DialogAction which) {
                   sendCrashLog();
               }
           }, new MaterialDialog.SingleButtonCallback() {
               @Override
               public void onClick(MaterialDialog dialog, DialogAction which) {
                   deleteCrashLogFile();
               }
           });

       }

    }

    private void deleteCrashLogFile(){
        File logFile = getCrashLogFile();
        if(logFile.exists()){
            logFile.delete();
        }
    }

    private File getCrashLogFile(){
       // The live log sits in the application's external files directory, not in
       // SD_CARD_CRASH_DIR; only copies that are sent are moved there.
       return new File(MailChatApplication.getInstance().getExternalFilesDir(null), CRASH_LOG_FILE_NAME);
    }



    public void sendCrashLog() {

        try {

               final ChatController chatController = ChatController.getInstance(mContext);
               File crashLogFile =  getCrashLogFile();
               ChatAccount chatAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
               // Without an existing log or a default chat account nothing is sent, yet the
               // finally block still deletes crash.log, so the log is discarded in that case.
               if(crashLogFile != null && crashLogFile.exists() && chatAccount != null) {
                   DateTime dateTime = DateTime.now();
                   // The yyyyMMdd_HHmmss pattern gives names such as crash_<date>_<time>.txt.
                   // moveFile removes crash.log from its original place.
                   File newCrashLogFile = new File(SD_CARD_CRASH_DIR,"crash_"+dateTime.toString("yyyyMMdd_HHmmss")+".txt");
                   FileUtils.moveFile(crashLogFile, newCrashLogFile);
                   ChatAttachmentMsg fileTransientMsg = ChatHelper.createAttachment(newCrashLogFile,newCrashLogFile.getPath(), ChatMessageTypeEnum.FILE);
                   // The report goes to a fixed recipient from the default chat account's address.
                   final ChatMessage message = ChatHelper.createAttachmentSendMessage("crash-report@mail.example",chatAccount.getEmail(),fileTransientMsg);
                   message.setChatType(ChatTypeEnum.CHAT_SINGLE);
                   message.setMessageState(ChatSendStatusEnum.INPROGRESS);
                   message.setTime(ChatHelper.getRealServerTime());


                   final ChatAttachmentMsg fileMsg = message.getAttachment();
                   // If the attachment has only a local path and no File, the File is rebuilt from
                   // that path before sending.
                   if (fileMsg != null && fileMsg.getFile() == null) {
                       if (fileMsg.getAttachmentLocalPath() != null) {
                           fileMsg.setFile(new File(fileMsg.getAttachmentLocalPath()));
                       }
                   }
                   chatController.saveMessageToDbAndSend(chatAccount, message, new ProgressListener() {
                       @Override
                       public void onStart(String messageId) {

                       }

                       @Override
                       public void onProgress(String messageId, int progress) {

                       }

                       @Override
                       public void onFinished(String messageId, ChatAttachmentMsg fileMsg) {
                           //删除附件
                           if (message.getMsgId() != null) {
                               Log.d("xxx","send crash log file finish");
                               deleteCrashLogFile();
                           }
                       }

                       @Override
                       public void onCancle(String messageId) {

                       }

                       @Override
                       public void onError(String messageId) {

                       }
                   });
               }


        } catch (Exception e) {
            Log.d("xxx","send crash log error");
        }finally {
            // Runs whether the send succeeded, threw, or was skipped: the log is always removed
            // and old copies are always pruned.
            deleteCrashLogFile();
            clearOldCrashLog();
        }


    }



    private void clearOldCrashLog(){
        try {

            File _crashLogDir = new File(SD_CARD_CRASH_DIR);
            File []historyLog = _crashLogDir.listFiles();
            if(historyLog !=null){
                long currentDate = System.currentTimeMillis();
                for(int i=0; i<historyLog.length; i++){
                    File crashFile = historyLog[i];
                    // For example, a file modified eight days ago differs by more than 604,800,000
                    // ms and is deleted, while one from six days ago is kept. Every file in the
                    // directory is checked, not only crash copies.
                    if(currentDate - crashFile.lastModified() > CLEAR_CRASH_LOG_DURATION){
                        crashFile.delete();
                    }
                }

            }

        } catch (Exception e) {

        }
    }


    /**
     * Does the crash-log writing on its own thread, then forwards the crash to the saved default
     * handler.
     */
    class HandleUncaughtExceptTask extends Thread{


        Throwable ex ;
        Thread exceptionThread;

        HandleUncaughtExceptTask(Thread exceptionThread, Throwable ex){

            this.ex = ex;
            this.exceptionThread = exceptionThread;
        }

        @Override
        public void run() {

            StringBuilder builder = new StringBuilder();
            FileOutputStream fos = null;
            BufferedReader reader = null;
            Process process = null;
            try {
                File cr = getCrashLogFile();
                // Opening without append overwrites any earlier crash.log, so only the most recent
                // crash is kept.
                fos = new FileOutputStream(cr);
                fos.write(dumpThrowable(ex).getBytes());

                // -d dumps the current log buffer and exits; threadtime prefixes each line with
                // date, time, process and thread ids.
                process = Runtime.getRuntime().exec("logcat -d -v threadtime");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                builder.append("SAVE LOG").append(LINE_SEPARATOR);
                // Copies at most 500 lines from the start of the dump, fewer if the stream ends
                // first.
                for (int i = 0; i < MAX_LOG_LINES; i++) {
                    String logLine = reader.readLine();
                    if (logLine == null) {
                        break;
                    }
                    builder.append(logLine).append(LINE_SEPARATOR);
                }


                // Always true, because the SAVE LOG header has already been appended.
                if (builder.length() > 0) {
                    fos.write(builder.toString().getBytes());
                }


                fos.write((LINE_SEPARATOR + "-------------------------------" + LINE_SEPARATOR).getBytes());
                fos.write(buildClientInfo().getBytes());

            } catch (Exception e) {

            } finally {
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(reader);
                // Called in finally so the default handler receives the crash even if writing the
                // log failed.
                exit();
                if (process != null) {
                    process.destroy();
                }

            }
        }

        private void exit() {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(exceptionThread, ex);
            }
        }
    }

    /**
     * The stack trace is given CRLF line endings, so a frame line ending in "\n" ends in "\r\n" to
     * match LINE_SEPARATOR.
     */
    public static String dumpThrowable(Throwable tr) {
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));

        return sw.toString().replace("\n", LINE_SEPARATOR);
    }

    private static String buildClientInfo() {
        // %-20s left-aligns each label in 20 columns; "Model:" has six characters, so 14 spaces
        // follow it before the value.
        String formatString = "%-20s%s";
        StringBuilder builder = new StringBuilder();
        VmailApplication vmailApplication = MailChatApplication.getInstance();
        builder.append(String.format(formatString, "MailChat Version:", SystemTool.getAppVersionName(vmailApplication))).append(LINE_SEPARATOR);

        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(vmailApplication);
        builder.append(String.format(formatString, "Client ID:", deviceUuidFactory.getDeviceUuid().toString())).append(LINE_SEPARATOR);
        builder.append(String.format(formatString, "Model:", Build.MODEL)).append(LINE_SEPARATOR);
        // The last line gets no trailing separator.
        builder.append(String.format(formatString, "Fingerprint:", Build.FINGERPRINT));

        return builder.toString();
    }

    private static int getVersionCode() {
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pi = net.cynefen.ares.framework.MailChatApplication.getInstance().getPackageManager().getPackageInfo(net.cynefen.ares.framework.MailChatApplication.getInstance().getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionCode;
    }

    private static String getVersionName() {
        try {
            PackageInfo pi = net.cynefen.ares.framework.MailChatApplication.getInstance().getPackageManager().getPackageInfo(net.cynefen.ares.framework.MailChatApplication.getInstance().getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        // An empty string is returned when the package is not found.
        return "";
    }
}
