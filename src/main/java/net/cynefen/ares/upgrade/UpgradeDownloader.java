/*
 * Downloads an upgrade package on a new thread through the shared HTTP client, to the path that
 * UpgradeManager gives once it has checked the size. launchDonwload marks the download as running
 * and tells UpgradeManager before the thread starts; the thread tells it again when the download
 * ends, and only then reports to the listener. A single instance comes from getInstance.
 */
package net.cynefen.ares.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an upgrade package on its own thread to the file that
 * UpgradeManager.checkSizeAndReturnSaveFileDir names; the listener hears from that thread.
 */
public class UpgradeDownloader {

    public interface DownloadListener {
        void onDownLoadStart(String url);

        void onProgressUpdate(int fileSize, int downloadedSize);

        void onDownLoadFinish(String apkFilePath);

        void onDownLoadError(String errorMessage);
    }

    private static UpgradeDownloader sInstance;
    /**
     * volatile, so a thread that asks isDownloading sees the download thread's change at once.
     */
    private volatile boolean mDownloading;

    public static synchronized UpgradeDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new UpgradeDownloader();
        }
        return sInstance;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void launchDonwload(final String url, final DownloadListener listener) {
        mDownloading = true;
        UpgradeManager.getInstance().notifyStartDownloadUpgradeFile();
        new Thread("upgrade-download") {
            @Override
            public void run() {
                String path = null;
                String error = null;
                try {
                    path = download(url, listener);
                } catch (IOException e) {
                    // A null exception message becomes the string "null" here.
                    error = String.valueOf(e.getMessage());
                }
                // The flag is cleared and UpgradeManager told before the listener runs, so the
                // listener already sees no download in progress.
                mDownloading = false;
                UpgradeManager.getInstance().notifyEndDownloadUpgradeFile();
                if (path != null) {
                    listener.onDownLoadFinish(path);
                } else {
                    // Also reached, with a null message, when download returned null for lack of
                    // room; onDownLoadStart never fired in that case.
                    listener.onDownLoadError(error);
                }
            }
        }.start();
    }

    /** The saved package's path, or null when there is no room for it. */
    private String download(String url, DownloadListener listener) throws IOException {
        Response response = UpgradeApi.CLIENT.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length; that value goes to the size
            // check and, cast to int, into every progress report.
            long size = response.body().contentLength();
            String path = UpgradeManager.getInstance().checkSizeAndReturnSaveFileDir(size);
            if (path == null) {
                return null;
            }
            listener.onDownLoadStart(url);
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(new File(path));
            try {
                byte[] buffer = new byte[8192];
                int done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Called after every buffer written, on the download thread.
                    listener.onProgressUpdate((int) size, done);
                }
            } finally {
                out.close();
            }
            return path;
        } finally {
            response.close();
        }
    }
}
