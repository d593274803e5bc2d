/*
 * Decides when to look for a newer app build, reports the outcome to registered listeners, and
 * either prompts the user, opens a forced-upgrade screen or starts a silent download. init must
 * run first, because getContext, showTip and every activity launch go through the static helper
 * and handler it sets. checkUpgrade runs on a worker thread, marks the shared checking flag under
 * the instance lock, fetches the result from UpgradeApi and stores its MD5 and URL patterns. Later
 * calls rely on those stored values: validDownloadUrl checks links against the patterns and
 * installApk checks the downloaded file against the MD5. UpgradeService downloads the package and
 * calls back into installApk or the tip activity.
 */
package net.cynefen.ares.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * 升级管理类，单例模式
 */
public class UpgradeManager {


    /**
     * File name of the downloaded package, placed in the app's external files directory by
     * checkSizeAndReturnSaveFileDir.
     */
    public static final String APK_FILE_NAME = "eyou.apk";
    /**
     * channel的在AndroidManifest中key的定义
     */
    private static final String META_DATA_CHANNEL_KEY = "CHANNEL";
    /**
     * sharedpreferences记录当前version的不再提示信息， 版本名key
     */
    private static final String PREFERENCE_KEY_VERSION_CODE = "version_code_20170103";
    /**
     * sharedpreferences记录当前version的不再提示信息，不再提示key
     */
    private static final String PREFERENCE_KEY_NOT_PROMPT = "not_prompt";
    /**
     * sharedpreferences的name
     */
    private static final String PREFERENCE_NAME_UPGRADE = "upgrade";

    /**
     * 自动检测升级周期，单位毫秒
     */
    private final long Auto_Upgrade_Check_Duration = 12L * 3600L * 1000L;
    /**
     * Created lazily on the first getInstance call; every caller shares this one instance and its
     * listener list.
     */
    private static UpgradeManager sInstance;
    /**
     * Held through weak references so that registering never keeps a listener alive; each notify
     * method drops entries whose referent has been collected.
     */
    private List<WeakReference<UpgradeInfoListener>> mUpgradeInfoListeners;
    /**
     * Starts at 0, so the first autoCheck after process start always passes the 12-hour gate.
     */
    private long mLastAutoUpgradeCheckTime = 0L;

    /**
     * Read and written only through synchronized methods, so it pairs with the test-and-set in
     * checkUpgrade.
     */
    private boolean mIsChecking;
    public interface UpgradeInfoListener {
        /**
         * 是否有新版本信息回调
         * @param hasNewVersion 当前是否有新版本
         * @param info 若当前已是最新版本，则该参数为null
         */
        void hasNewVersion(boolean hasNewVersion, UpgradeInfo info);

        /**
         * 开始检测升级信息
         */
        void  onStartCheckUpgrade();

        /**
         * 完成检测升级信息
         */
        void  onEndCheckUpgrade();

        /**
         * 开始下载升级包
         */
        void onStartDownloadUpgradeFile();

        /**
         * 完成下载
         */
        void onEndDownloadUpgradeFile();
    }

    private static UpgradeHelper sUpgradeHelper;
    /**
     * Built in init; a no-argument Handler binds to the calling thread's Looper, so showTip toasts
     * appear on that thread.
     */
    private static Handler sHandler;
    /**
     * Filled from the last successful check; when non-empty, any download URL that matches it is
     * rejected by validDownloadUrl.
     */
    private String mInvalidDownloadUrlRegExp;

    /**
     * Must be called before getInstance is used, on a thread that has a Looper, because the
     * Handler is created here.
     */
    public static void init(UpgradeHelper upgradHelper) {
        sUpgradeHelper = upgradHelper;
        sHandler = new Handler();
    }

    public static UpgradeManager getInstance() {
        if (sInstance == null) {
            sInstance = new UpgradeManager();
        }
        return sInstance;
    }

    private UpgradeManager () {
        mUpgradeInfoListeners = new LinkedList<WeakReference<UpgradeInfoListener>>();
    }
    /**
     * 自动检测升级，距上次自动检测超过检测周期时才进行检测
     */
    public void autoCheck(String userMail) {
        // The period is 12 × 3600 × 1000 = 43,200,000 ms. Calls within 12 hours of the last auto
        // check do nothing, while manual checks ignore this timer.
        if (System.currentTimeMillis() - mLastAutoUpgradeCheckTime > Auto_Upgrade_Check_Duration) {
            mLastAutoUpgradeCheckTime = System.currentTimeMillis();
            checkUpgrade(false,userMail);
        }
    }

    /**
     * 手动检测升级
     */
    public void manualCheck(String userMail) {
        checkUpgrade(true,userMail);
    }


    /**
     * Stores the MD5 and both URL patterns from a successful result, so that md5Check and
     * validDownloadUrl check against the newest check.
     */
    private void updateCheckInfo(UpgradeInfo checkInfo) {
        setmMd5(checkInfo.getmMD5());
        setmValidDownloadUrlRegExp(checkInfo.getmUrlRemark_1());
        setmInvalidDownloadUrlRegExp(checkInfo.getmUrlRemark_2());
    }

    /**
     * Maps the default locale to a server language tag: zh with country TW (any case) gives zh_TW,
     * any other zh gives zh_CN, en gives en, and every other language gives null.
     */
    private String getLocation() {
        String localLanguage = Locale.getDefault().getLanguage();

        String local = null;
        if("zh".equals(localLanguage)) {
            String country = Locale.getDefault().getCountry();
            if (StringUtils.equalsIgnoreCase("TW", country)) {
                local = "zh_TW";
            } else {
                local = "zh_CN";
            }
        } else if ("en".equals(localLanguage)) {
            local = "en";
        }

        return local;
    }


    private void checkUpgrade(final boolean isManual,final String userMail) {
        new Thread() {
            @Override
            public void run() {
                // Test and set under one lock, so two overlapping checks, or a check during a
                // download, cannot both proceed.
                synchronized (UpgradeManager.this) {
                    if (isCheckingOrDownloading()) {
                        return;
                    }
                    setChecking(true);
                    notifyStartCheckUpgrade();
                }

                // Runs synchronously on this worker thread; the version string is passed in two
                // argument positions, and the channel may be null when the manifest has no CHANNEL
                // entry.
                UpgradeInfo info = UpgradeApi.fetchUpgradeInfo(getChannel(getContext()),
                        getVersionCode() + "", getLocation(), getVersionCode() + "", getApiLevel() + "","",userMail);
                // A null result is treated as a fetch failure; only a manual check shows the error
                // toast.
                if (info == null) {
                    setmCanUpgrade(false);
                    notifyNewVersion(null);

                    if (isManual) {
                        showTip(getContext().getString(R.string.fetch_info_error));
                    }
                } else if (info.ismResultOk()) {
                    updateCheckInfo(info);
                    setmCanUpgrade(true);
                    notifyNewVersion(info);

                    // A forced upgrade always opens the forced hint, whether the check was manual
                    // or automatic.
                    if (info.isForceUpgrade()) {
                        forceStartTipActivity(UpgradeTipActivity.MODE.FORCE_UPGRADE_HINT, info);
                    } else {
                        if (isManual) {
                            forceStartTipActivity(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT, info,false);
                        } else {
                            // Automatic check on Wi-Fi with the INNER approach: download silently
                            // with no notification, and UpgradeService shows the ready-to-install
                            // screen when the file is complete.
                            if (isWifiConnected(getContext())
                                    && info.getApproach().equals(UpgradeApproach.INNER) ) {
                                startUpgradeService(info.getmUrl(), info, false);
                            } else {
                                // Otherwise honour the saved "don't remind" choice for this exact
                                // version string, and show the checkbox so the user can set it.
                                if (!loadNotPromptSetting(info.getmVersion())) {
                                    forceStartTipActivity(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT, info,true);
                                }
                            }
                        }
                    }
                } else {
                    setmCanUpgrade(false);
                    notifyNewVersion(null);

                    if (isManual) {
                        showTip(getContext().getString(R.string.already_newest_version));
                    }
                }
                // Cleared outside the synchronized block; setChecking takes the lock itself.
                setChecking(false);
                notifyEndCheckUpgrade();
            }

        }.start();
    }

    /**
     * 通知当前是否有新版本
     */
    private synchronized void notifyNewVersion(UpgradeInfo info) {
        // Listener callbacks run on whichever thread calls this, which is the check's worker
        // thread during checkUpgrade.
        WeakReference<UpgradeInfoListener> ref;
        UpgradeInfoListener listener;
        for (int i = 0; i < mUpgradeInfoListeners.size(); ++i) {
            ref = mUpgradeInfoListeners.get(i);
            if ((listener = ref.get()) == null) {
                // After removing a cleared reference, the index is decremented so the element that
                // slid into slot i is not skipped; with [A, cleared, B], B moves to index 1 and is
                // still visited.
                mUpgradeInfoListeners.remove(i);
                --i;
                continue;
            }

            if (info != null) {
                listener.hasNewVersion(true, info);
            } else {
                listener.hasNewVersion(false, info);
            }
        }
    }

    /**
     * 通知开始检测升级信息
     */
    private synchronized void notifyStartCheckUpgrade() {
        WeakReference<UpgradeInfoListener> ref;
        UpgradeInfoListener listener;
        for (int i = 0; i < mUpgradeInfoListeners.size(); ++i) {
            ref = mUpgradeInfoListeners.get(i);
            if ((listener = ref.get()) == null) {
                mUpgradeInfoListeners.remove(i);
                --i;
                continue;
            }
            listener.onStartCheckUpgrade();
        }
    }

    /**
     * 通知检测升级信息完成
     */
    private synchronized void notifyEndCheckUpgrade() {
        WeakReference<UpgradeInfoListener> ref;
        UpgradeInfoListener listener;
        for (int i = 0; i < mUpgradeInfoListeners.size(); ++i) {
            ref = mUpgradeInfoListeners.get(i);
            if ((listener = ref.get()) == null) {
                mUpgradeInfoListeners.remove(i);
                --i;
                continue;
            }
            listener.onEndCheckUpgrade();
        }
    }

    /**
     * 通知开始下载升级包
     */
    public synchronized void notifyStartDownloadUpgradeFile() {
        WeakReference<UpgradeInfoListener> ref;
        UpgradeInfoListener listener;
        for (int i = 0; i < mUpgradeInfoListeners.size(); ++i) {
            ref = mUpgradeInfoListeners.get(i);
            if ((listener = ref.get()) == null) {
                mUpgradeInfoListeners.remove(i);
                --i;
                continue;
            }
            listener.onStartDownloadUpgradeFile();
        }
    }

    /**
     * 通知下载完成
     */
    public synchronized void notifyEndDownloadUpgradeFile() {
        WeakReference<UpgradeInfoListener> ref;
        UpgradeInfoListener listener;
        for (int i = 0; i < mUpgradeInfoListeners.size(); ++i) {
            ref = mUpgradeInfoListeners.get(i);
            if ((listener = ref.get()) == null) {
                mUpgradeInfoListeners.remove(i);
                --i;
                continue;
            }
            listener.onEndDownloadUpgradeFile();
        }
    }


    /**
     * 添加最新版本监听者，监听最新版本信息
     */
    public synchronized void addNewVersionListner(UpgradeInfoListener listener) {
        if (listener != null) {
            mUpgradeInfoListeners.add(new WeakReference<UpgradeInfoListener>(listener));
        }
    }

    /**
     * True while a check is running or the shared UpgradeDownloader reports a download, and
     * checkUpgrade uses it to refuse a second run.
     */
    public synchronized boolean isCheckingOrDownloading() {
        return mIsChecking || UpgradeDownloader.getInstance().isDownloading();
    }

    public synchronized void setChecking(boolean isChecking) {
        mIsChecking = isChecking;
    }

    public synchronized boolean isChecking() {
        return mIsChecking;
    }

    public synchronized boolean isDownloading() {
        return  UpgradeDownloader.getInstance().isDownloading();
    }

    /**
     * 当前是否wifi网络可用
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 检查网络连接

        NetworkInfo info = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi network's connection state is checked; mobile data returns false even
        // when it is connected.
        if (info != null && info.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only one version's choice is kept: the flag applies only when the stored version string
     * equals versionKey. A never-saved store holds "0", so for other keys this returns false.
     */
    public boolean loadNotPromptSetting(String versionKey) {
        SharedPreferences sp = getContext().getSharedPreferences(PREFERENCE_NAME_UPGRADE,
                Context.MODE_PRIVATE);
        String usedKey = sp.getString(PREFERENCE_KEY_VERSION_CODE, "0");
        if (usedKey.equals(versionKey)) {
            return sp.getBoolean(PREFERENCE_KEY_NOT_PROMPT, false);
        } else {
            return false;
        }
    }

    /**
     * Overwrites both the flag and the version it belongs to, so saving for a new version discards
     * the old choice; commit writes synchronously.
     */
    public void saveNotPromptSetting(boolean notPrompt, String versionKey) {
        SharedPreferences sp = getContext().getSharedPreferences(PREFERENCE_NAME_UPGRADE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREFERENCE_KEY_NOT_PROMPT, notPrompt);
        editor.putString(PREFERENCE_KEY_VERSION_CODE, versionKey);
        editor.commit();
    }

    /**
     * Hands the URL, result and notification choice to UpgradeService; the service picks its
     * progress-notification or silent listener from showNotification.
     */
    public void startUpgradeService(String downloadUrl, UpgradeInfo info, boolean showNotification) {
        Intent intent = new Intent(getContext(), UpgradeService.class);
        intent.putExtra(UpgradeService.INTENT_EXTRA_DOWNLOAD_URL, downloadUrl);
        intent.putExtra(UpgradeService.INTENT_EXTRA_UPGRADE_INFO, info);
        intent.putExtra(UpgradeService.INTENT_EXTRA_DO_NOTIFICATION, showNotification);
        getContext().startService(intent);
    }

    public void forceStartUpgradeWebView(UpgradeInfo info) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("intent_extra_upgrade_info",
                info);
        sUpgradeHelper.forceStartActivity(UpgradeWebViewActivity.class, bundle);
    }

    /**
     * Three overloads fill the same bundle keys that UpgradeTipActivity reads; this one omits the
     * checkbox flag and the APK path.
     */
    public void forceStartTipActivity(UpgradeTipActivity.MODE mode, UpgradeInfo info) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("intent_extra_mode", mode);
        bundle.putSerializable("intent_extra_upgrade_info", info);
        sUpgradeHelper.forceStartActivity(UpgradeTipActivity.class, bundle);
    }

    public void forceStartTipActivity(UpgradeTipActivity.MODE mode, UpgradeInfo info,boolean showPromptCheckbox) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("intent_extra_mode", mode);
        bundle.putSerializable("intent_extra_upgrade_info", info);
        bundle.putBoolean("intent_extra_show_prompt_setting", showPromptCheckbox);
        sUpgradeHelper.forceStartActivity(UpgradeTipActivity.class, bundle);
    }

    /**
     * Used after a silent download so the tip activity can offer to install the file at
     * downloadedApkPath.
     */
    public void forceStartTipActivity(UpgradeTipActivity.MODE mode, String downloadedApkPath, UpgradeInfo info) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("intent_extra_mode", mode);
        bundle.putSerializable("intent_extra_downloaded_apk_path", downloadedApkPath);
        bundle.putSerializable("intent_extra_upgrade_info", info);
        sUpgradeHelper.forceStartActivity(UpgradeTipActivity.class, bundle);
    }
    public Context getContext() {
        return sUpgradeHelper.getAppContext();
    }
    /**
     * The MD5 check runs first; on mismatch or a missing file, the file is deleted so the next
     * attempt downloads it again.
     */
    public void installApk(String apkPath) {
        if (!md5Check(apkPath)) {
            // 提示安装包错误，重新下载
            showTip(getContext().getString(R.string.md5_error_warning));
            // 删除已下载apk
            FileUtils.deleteQuietly(new File(apkPath));
            return ;
        }
        final String path = apkPath;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri apkUri;
        if(Build.VERSION.SDK_INT < 24) {///版本在7.0以上是不能直接通过uri访问的
            apkUri = Uri.fromFile(file);
        }else {
            apkUri = FileProvider.getUriForFile(getContext(), "net.cynefen.file.provider", file);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the start comes from the application context, not an
        // Activity; the read grant lets the installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(intent);
    }


    /**
     * 检查下载链接是否有效
     * @param downloadUrl 下载链接
     * @return
     */
    public boolean validDownloadUrl(String downloadUrl) {
        // 下载地址为空
        if (StringUtils.isEmpty(mValidDownloadUrlRegExp)
                || !Pattern.matches(getmValidDownloadUrlRegExp(), downloadUrl)) {
            // With no valid-URL pattern stored, for example before any successful check, every URL
            // is rejected. Pattern.matches needs the whole URL to match, not just a part.
            return false;
        }
        // 下载地址不合法
        if (!StringUtils.isEmpty(mInvalidDownloadUrlRegExp)
                && Pattern.matches(getmInvalidDownloadUrlRegExp(), downloadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Compares the file's hash case-insensitively with the MD5 from the last successful check; a
     * missing file or any hashing error gives false.
     */
    private boolean md5Check(String downloadFileLocalPath) {
        File file = new File(downloadFileLocalPath);
        if (!file.exists()) {
            return false;
        }
        MD5Check mMD5Check = new MD5Check();
        // 文件MD5与升级信息中的MD5一致才视为通过
        try {
            return StringUtils.equalsIgnoreCase(mMD5Check
                    .getFileMD5String(file), mMd5);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the full path of the APK file to write, or null after showing a toast when storage
     * is not mounted or too small.
     */
    public String checkSizeAndReturnSaveFileDir(long packageSize){
        if (isSDCardMounted() == false) { ///有SD卡的情况下才进行升级操作
            showTip(getContext().getString(R.string.please_mount_sd_card));
            return null;

        }

        // The free space must be strictly greater than the package size; with 4096-byte blocks and
        // 1000 free blocks, 4,096,000 bytes of free space rejects a 4,096,000-byte package.
        if (getExternalStorageSize() <= packageSize) {///SD卡需要的内容空间大小
            showTip(getContext().getString(R.string.sd_card_need_more_space));
            return null;
        }
        // The space is measured on the external storage root, but the file goes under the app's
        // external files directory.
        return getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + APK_FILE_NAME;
    }

    /**
     * Posts through sHandler so the toast can be called from the check's worker thread.
     */
    private void showTip(final String tip) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(getContext(),tip);
            }
        });
    }

    private boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    private long getExternalStorageSize() {
        // get external storage space info
        File exStorageDir = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(exStorageDir.getPath());

        long statFsBlockSize = statFs.getBlockSize();
        // Block size is cast to long before multiplying, so the product is computed in 64 bits
        // rather than int.
        long availableSpace = statFsBlockSize * statFs.getAvailableBlocks();

        return availableSpace;
    }

    /**
     * Returns the package's versionName string, not the numeric versionCode, or "0" if the package
     * lookup fails.
     */
    private String getVersionCode() {
        PackageManager manager = getContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getContext().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    private String getChannel(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing metaData bundle or CHANNEL key throws NullPointerException, which the
            // catch turns into null.
            return appInfo.metaData.get(META_DATA_CHANNEL_KEY).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public String getmMd5() {
        return mMd5;
    }

    public void setmMd5(String mMd5) {
        this.mMd5 = mMd5;
    }


    /**
     * Set by every check: true only when the server reported a result that is okay.
     */
    private boolean mCanUpgrade;
    private String mMd5;
    private String mValidDownloadUrlRegExp;
    public String getmValidDownloadUrlRegExp() {
        return mValidDownloadUrlRegExp;
    }

    public void setmValidDownloadUrlRegExp(String mValidDownloadUrlRegExp) {
        this.mValidDownloadUrlRegExp = mValidDownloadUrlRegExp;
    }

    public boolean ismCanUpgrade () {
        return mCanUpgrade;
    }

    public void setmCanUpgrade(boolean canUpgrade) {
        mCanUpgrade = canUpgrade;
    }

    /**
     * Supplied through init; it provides the application context and starts activities from
     * non-Activity code with the given extras.
     */
    public interface UpgradeHelper {
        public Context getAppContext();
        public void forceStartActivity(Class<?> cls, Bundle bundle);
    }

    public  String getmInvalidDownloadUrlRegExp() {
        return mInvalidDownloadUrlRegExp;
    }

    public void setmInvalidDownloadUrlRegExp(String mInvalidDownloadUrlRegExp) {
        this.mInvalidDownloadUrlRegExp = mInvalidDownloadUrlRegExp;
    }

    /**
     * 获取API Level
     *
     * @return API Level
     */
    private int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Builds a JSON array string of the emails of shown accounts whose hidden flag is false, and
     * returns "[]" when the list is null or empty.
     */
    private String getAccountEmails() {
        List<Account> accountList = AccountManager.getInstance(MailChatApplication.getInstance()).getShowAccounts();
        JSONArray emails = new JSONArray();
        if (accountList != null) {
            for (Account account : accountList) {
                if (!account.isHideAccount()) {
                    emails.put(account.getEmail());
                }
            }
        }
        return emails.toString();
    }
}
