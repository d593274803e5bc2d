/*
 * Background service that downloads the upgrade package through UpgradeDownloader, using one of
 * two listeners chosen per start command. The notifying listener shows a progress bar in a fixed
 * notification, sends updates only after at least five more percent of the file has arrived, and
 * on completion clears the notification and asks UpgradeManager to verify and install the file.
 * The silent listener shows nothing and, on completion, opens UpgradeTipActivity in
 * ready-to-install mode with the file path. Both stop the service when the download ends or fails.
 */
package net.cynefen.ares.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * 下载apk安装包
 */
public class UpgradeService extends Service {
    /**
     * These three extra keys must match those UpgradeManager.startUpgradeService puts on the
     * Intent.
     */
    public static final String INTENT_EXTRA_UPGRADE_INFO = "intent_extra_upgrade_info";
    public static final String INTENT_EXTRA_DOWNLOAD_URL = "intent_extra_download_url";
    public static final String INTENT_EXTRA_DO_NOTIFICATION = "intent_extra_notification";

    /**
     * Fixed ID so each progress update replaces the same notification and cancel removes it.
     */
    private static final int UPGRADE_NOTIFICATION_ID = 10666;
    /**
     * Last fraction (0.0–1.0) shown in the notification; reset to 0 after finish or error so the
     * next download starts throttling afresh.
     */
    float mLastPercent = 0.0f;
    private NotificationManager mNotificationManager;

    private Notification mNotif;
    private String mDownloadUrl;

    private UpgradeDownloader.DownloadListener mNotifyDownloadListener;
    private UpgradeDownloader.DownloadListener mSilenceDownloadListener;

    private Handler mHandler;

    private UpgradeManager mUpgradeManager;

    private boolean mDoNotification;
    private UpgradeInfo mUpgradeInfo;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the main thread in onCreate, so the posted runnables update the notification
        // and start activities there.
        mHandler = new Handler();
        mUpgradeManager = UpgradeManager.getInstance();
        initNotification();

        mNotifyDownloadListener = new UpgradeDownloader.DownloadListener() {
            @Override
            public void onDownLoadStart(String fileName) {
                // Shows a nearly empty bar, 2 out of 100, right away, before the real size is
                // known.
                updateNotification(100, 2);
            }

            @Override
            public void onProgressUpdate(final int fileSize, final int downloadedSize) {
                // Gives the fraction done; for example, 300 of 1000 bytes gives 0.3.
                float percent = (float) downloadedSize * 1.0f / fileSize;
                // Skips updates until progress has risen by at least 0.05 since the last shown
                // value: from 0.30, a 0.33 update is skipped and a 0.36 one is shown.
                if (percent - mLastPercent < 0.05) {
                    return;
                }
                mLastPercent = percent;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNotification(fileSize, downloadedSize);
                    }
                });
            }

            @Override
            public void onDownLoadFinish(final String apkFilePath) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The notification is cancelled before installApk, which may delete the
                        // file on an MD5 mismatch, and the service then stops.
                        mNotificationManager.cancel(UPGRADE_NOTIFICATION_ID);
                        mLastPercent = 0;
                        mUpgradeManager.installApk(apkFilePath);
                        stopSelf();
                    }
                });
            }

            @Override
            public void onDownLoadError(final String errorMessage) {

                // Runs directly on the downloader's calling thread rather than through the
                // handler.
                mNotificationManager.cancel(UPGRADE_NOTIFICATION_ID);
                mLastPercent = 0;
                stopSelf();
            }
        };

        // Used for automatic Wi-Fi downloads: no progress UI; the user is only prompted once the
        // file is complete.
        mSilenceDownloadListener = new UpgradeDownloader.DownloadListener() {
            @Override
            public void onDownLoadStart(String fileName) {

            }

            @Override
            public void onProgressUpdate(final int fileSize, final int downloadedSize) {

            }

            @Override
            public void onDownLoadFinish(final String apkFilePath) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                        // The tip activity gets the file path and the upgrade info stored by the
                        // most recent start command.
                        mUpgradeManager.forceStartTipActivity(UpgradeTipActivity.MODE.READY_TO_INSTALL, apkFilePath, mUpgradeInfo);
                    }
                });
            }

            @Override
            public void onDownLoadError(final String errorMessage) {
                stopSelf();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each command overwrites the URL and info, so a later start replaces the data the
            // listeners use.
            mDownloadUrl = (String) intent.getSerializableExtra(INTENT_EXTRA_DOWNLOAD_URL);
            mUpgradeInfo = (UpgradeInfo) intent.getSerializableExtra(INTENT_EXTRA_UPGRADE_INFO);
            mDoNotification = intent.getBooleanExtra(INTENT_EXTRA_DO_NOTIFICATION, false);
            if (mDoNotification) {
                UpgradeDownloader.getInstance().launchDonwload(mDownloadUrl, mNotifyDownloadListener);
            } else {
                UpgradeDownloader.getInstance().launchDonwload(mDownloadUrl, mSilenceDownloadListener);
            }
        }
        // Not sticky, so the system does not restart the service with a null intent after a kill;
        // a null intent is ignored anyway.
        return START_NOT_STICKY;
    }

    private void updateNotification(int fileSize, int downloadedSize) {
        // Determinate bar whose maximum is the file size in bytes and whose progress is the
        // downloaded byte count.
        mNotif.contentView.setProgressBar(R.id.download_pb, fileSize, downloadedSize, false);
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request code with this
        // package-scoped service intent.
        PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mNotif.contentIntent = pendingIntent;
        mNotificationManager.notify(UPGRADE_NOTIFICATION_ID, mNotif);
    }

    /**
     * 初始化通知，显示下载进度条
     */
    private void initNotification() {
        // Placeholder content intent with an empty Intent; updateNotification replaces it on the
        // first progress update.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(), 0);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotif = new Notification();
        mNotif.icon = R.drawable.icon_notification_mail_small;
        mNotif.tickerText = getResources().getString(
                R.string.now_downloading_upgrade);
        // The progress bar lives in a custom layout, so it is updated through RemoteViews with
        // R.id.download_pb.
        mNotif.contentView = new RemoteViews(getPackageName(),
                R.layout.notification_upgrade);
        mNotif.contentIntent = pendingIntent;
    }
}
