/*
 * Stand-in for the download library com.wenld.downloadutils (not served): downloads files over
 * okhttp3, three at a time, into DownloadConfig.destFileDir, keeps a record of each in SQLite
 * (FileInfoDB) and tells the app how each goes by broadcasts: ACTION_WAIT_DownLoad (queued),
 * ACTION_UPDATE (extras "id", "finished"), ACTION_PAUSE, ACTION_FINISH (extra "fileInfo"),
 * ACTION_FAILE; each carries the caller's "other_Message". A paused download resumes with an
 * HTTP Range request from the bytes it has.
 */
package com.wenld.downloadutils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.wenld.downloadutils.bean.FileInfo;
import com.wenld.downloadutils.bean.FileInfoDao;
import com.wenld.downloadutils.constant.DownloadConfig;
import com.wenld.downloadutils.db.FileInfoDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtils {

    private static final long UPDATE_INTERVAL_MS = 300;
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
    /** the downloads queued or running, by record id */
    private static final Map<String, Task> sTasks = new ConcurrentHashMap<>();

    /** Opens the records database of this name (one a mail account), and its download folder. */
    public static void initData(Context context, String dbName) {
        FileInfoDB.open(context, dbName);
        DownloadConfig.destFileDir = folders(context).getString(dbName, null);
    }

    /** Downloads url into the account's folder under Downloads as name, with the disk token. */
    public static void startDownload(Context context, String id, String url, String name, Serializable otherMessage,
                                     String token, String email) {
        DownloadConfig.destFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), email).getPath();
        folders(context).edit().putString(FileInfoDB.name(), DownloadConfig.destFileDir).apply();
        List<FileInfo> saved = new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Id.eq(id)).list();
        FileInfo info = saved.isEmpty() ? new FileInfo() : saved.get(0);
        info.setId(id);
        info.setUrl(url);
        info.setFileName(name);
        new FileInfoDB().save(info);
        load(context, info, otherMessage, token);
    }

    /** Goes on with a paused or failed download from the bytes it has. */
    public static void ReDownLoadById(Context context, String id, Serializable otherMessage, String token) {
        List<FileInfo> saved = new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Id.eq(id)).list();
        if (!saved.isEmpty()) {
            load(context, saved.get(0), otherMessage, token);
        }
    }

    public static void stopById(String id) {
        Task task = sTasks.get(id);
        if (task != null) {
            task.stopped = true;
        }
    }

    /** Stops the download and drops its record and its file. */
    public static void delete(String id, Serializable otherMessage) {
        stopById(id);
        sTasks.remove(id);
        for (FileInfo info : new FileInfoDB().getQueryBuilder().where(FileInfoDao.Properties.Id.eq(id)).list()) {
            new File(DownloadConfig.destFileDir, info.getFileName()).delete();
        }
        new FileInfoDB().delete(id);
    }

    /** Drops the record of a finished download, whose file the caller has deleted. */
    public static void delete(FileInfo info, int position) {
        new FileInfoDB().delete(info.getId());
    }

    public static List<FileInfo> getAllFileInfos() {
        return new FileInfoDB().getQueryBuilder().list();
    }

    /** Stops every download and drops every record of the open database. */
    public static void deleteAll() {
        for (Task task : sTasks.values()) {
            task.stopped = true;
        }
        sTasks.clear();
        new FileInfoDB().deleteAll();
    }

    /** The download folder of each records database, kept for the next start. */
    private static SharedPreferences folders(Context context) {
        return context.getSharedPreferences("downloadutils", Context.MODE_PRIVATE);
    }

    static boolean isLoading(String id) {
        return sTasks.containsKey(id);
    }

    private static void load(Context context, FileInfo info, Serializable otherMessage, String token) {
        if (sTasks.containsKey(info.getId())) {
            return;
        }
        Task task = new Task(context.getApplicationContext(), info, otherMessage, token);
        sTasks.put(info.getId(), task);
        task.send("ACTION_WAIT_DownLoad");
        sExecutor.execute(task);
    }

    private static class Task implements Runnable {
        final Context context;
        final FileInfo info;
        final Serializable otherMessage;
        final String token;
        volatile boolean stopped;

        Task(Context context, FileInfo info, Serializable otherMessage, String token) {
            this.context = context;
            this.info = info;
            this.otherMessage = otherMessage;
            this.token = token;
        }

        @Override
        public void run() {
            try {
                download();
            } catch (IOException e) {
                sTasks.remove(info.getId());
                new FileInfoDB().save(info);
                send("ACTION_FAILE");
            }
        }

        private void download() throws IOException {
            if (stopped) {
                sTasks.remove(info.getId());
                send("ACTION_PAUSE");
                return;
            }
            File file = new File(DownloadConfig.destFileDir, info.getFileName());
            file.getParentFile().mkdirs();
            int from = file.length() == info.getFinished() ? info.getFinished() : 0;
            Request.Builder request = new Request.Builder().url(info.getUrl())
                    .header("Authorization", "oauth oauth_token=\"" + token + "\"");
            if (from > 0) {
                request.header("Range", "bytes=" + from + "-");
            }
            Response response = sClient.newCall(request.build()).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                if (response.code() != 206) {
                    from = 0;
                }
                long size = response.body().contentLength();
                info.setLength(size < 0 ? null : from + size);
                info.setFinished(from);
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                InputStream in = response.body().byteStream();
                try {
                    out.setLength(from);
                    out.seek(from);
                    byte[] buffer = new byte[8192];
                    int n;
                    long sent = 0;
                    while (!stopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        info.setFinished(info.getFinished() + n);
                        if (System.currentTimeMillis() - sent > UPDATE_INTERVAL_MS) {
                            sent = System.currentTimeMillis();
                            send("ACTION_UPDATE");
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            sTasks.remove(info.getId());
            if (stopped) {
                new FileInfoDB().save(info);
                send("ACTION_PAUSE");
                return;
            }
            info.setLength((long) info.getFinished());
            info.setOver(true);
            info.setOvertime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
            new FileInfoDB().save(info);
            send("ACTION_FINISH");
        }

        /** The record as it is now goes along as "fileInfo", with "id" and "finished". */
        void send(String action) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            intent.putExtra("id", info.getId());
            intent.putExtra("finished", (int) info.getFinished());
            intent.putExtra("fileInfo", copy(info));
            intent.putExtra("other_Message", otherMessage);
            context.sendBroadcast(intent);
        }
    }

    /** The state of the record at this moment, as the broadcast's extra. */
    private static FileInfo copy(FileInfo info) {
        FileInfo copy = new FileInfo();
        copy.setId(info.getId());
        copy.setUrl(info.getUrl());
        copy.setFileName(info.getFileName());
        copy.setLength(info.getLength());
        copy.setFinished(info.getFinished());
        copy.setOver(info.getOver());
        copy.setOvertime(info.getOvertime());
        return copy;
    }
}
