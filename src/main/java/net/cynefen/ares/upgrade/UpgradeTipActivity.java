/*
 * Shows the upgrade dialog chosen by the MODE extra. Each mode loads its own layout and wires its
 * buttons in one init method. Those buttons hand off to UpgradeManager to install an APK, open the
 * upgrade web page, start the upgrade service or reopen this screen in download mode. The upgrade
 * info extra supplies the message text and the approach used to pick the hand-off. In download
 * mode the screen starts UpgradeDownloader itself and drives a progress bar from its callbacks,
 * and back presses are swallowed for forced upgrades.
 */
package net.cynefen.ares.upgrade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class UpgradeTipActivity extends Activity {
    // regular upgrade 正常升级
    // force upgrade 强制升级
    // upgrade install 升级提示安装


    public static enum MODE {
        /**
         * Each constant selects a layout and an init method in onCreate; FORCE_UPGRADE_HINT with
         * the INNER approach leads on to INNER_DOWNLOADING.
         */
        READY_TO_INSTALL, NORMAL_UPGRADE_HINT, FORCE_UPGRADE_HINT, INNER_DOWNLOADING
    }

    // upgrade  提示安装 正常升级  强制升级
    public static final String INTENT_EXTRA_MODE = "intent_extra_mode";
    /**
     * Keys for the extras read in onCreate and the init methods: mode and info are read as
     * Serializable, the APK path as a string, and the prompt flag as a boolean that defaults to
     * false.
     */
    public static final String INTENT_EXTRA_UPGRADE_INFO = "intent_extra_upgrade_info";
    public static final String INTENT_EXTRA_DOWNLOADED_APK_PATH = "intent_extra_downloaded_apk_path";
    public static final String INTENT_EXTRA_SHOW_PROMPT_SETTING = "intent_extra_show_prompt_setting";

    /**
     * Assigned at the end of onCreate, after the init methods, so it is used only inside click
     * listeners and download callbacks.
     */
    private UpgradeManager manager;
    private UpgradeInfo upgradeInfo;
    private MODE mode;
    private String downloadedApkPath;
    private Button RIDelayButton;
    private Button RISureButton;
    private TextView RIUpdateInfo;
    /**
     * Read from the intent in normal-upgrade mode; it decides both whether the do-not-prompt row
     * is visible and whether cancel saves the checkbox.
     */
    private boolean showPromptSetting;
    private Button NUSureButton;
    private Button NUCancelButton;
    private CheckBox NUNotPromptCheckBox;
    private LinearLayout NUPromptSettingLayout;
    private TextView NUUpgradeInfoTextView;

    private ProgressBar DLProgressBar;
    private Button DLInstallButton;
    private LinearLayout DLInstallLinearLayout;
    /**
     * Null until the download finishes; the install button does nothing while it is null or empty.
     */
    private String DLDownloadedApkPath;
    private Button FUSureButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mode = (MODE) getIntent().getSerializableExtra(INTENT_EXTRA_MODE);
        upgradeInfo = (UpgradeInfo) getIntent().getSerializableExtra(INTENT_EXTRA_UPGRADE_INFO);
        // Without a mode there is nothing to show, so the screen closes before any layout is set.
        if (mode == null) {
            finish();
            return;
        }
        switch (mode) {
            case READY_TO_INSTALL:
                setContentView(R.layout.activity_upgrade_ready);
                initReadyInstall();
                break;
            case NORMAL_UPGRADE_HINT:
                setContentView(R.layout.activity_upgrade_tip);
                initNormalUpgrade();
                break;
            case FORCE_UPGRADE_HINT:
                setContentView(R.layout.activity_upgrade_force_tip);
                initForceUpgrade();
                break;
            case INNER_DOWNLOADING:
                setContentView(R.layout.activity_upgrade_inner_download);
                initInnerDownloading();
                break;
            default:
                finish();
                break;
        }

        manager = UpgradeManager.getInstance();
    }

    private void initReadyInstall() {
        // Read only in this mode and passed unchanged to installApk on confirm; the delay button
        // just closes the screen.
        downloadedApkPath = getIntent().getStringExtra(INTENT_EXTRA_DOWNLOADED_APK_PATH);
        RISureButton = (Button) findViewById(R.id.positiveButton);
        RIDelayButton = (Button) findViewById(R.id.negativeButton);
        RIUpdateInfo = (TextView) findViewById(R.id.message);
        RIUpdateInfo.setText(upgradeInfo.getmDescription());
        RISureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //覆盖安装
                manager.installApk(downloadedApkPath);
                finish();
            }
        });
        RIDelayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initNormalUpgrade() {
        showPromptSetting = getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_PROMPT_SETTING, false);
        NUUpgradeInfoTextView = (TextView) findViewById(R.id.textivew_upgrade_info);
        NUSureButton = (Button) findViewById(R.id.positiveButton);
        NUCancelButton = (Button) findViewById(R.id.negativeButton);

        NUNotPromptCheckBox = (CheckBox) findViewById(R.id.cb_not_notice_again);
        NUPromptSettingLayout = (LinearLayout) findViewById(R.id.linearlayout_prompt_setting);
        NUPromptSettingLayout.setVisibility(showPromptSetting?View.VISIBLE:View.GONE);

        NUUpgradeInfoTextView.setText(upgradeInfo.getmDescription());
        NUSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A third-party page approach opens the upgrade web view, and INNER starts the
                // upgrade service with the info's URL; any other approach leaves the dialog open.
                switch (upgradeInfo.getApproach()) {
                    case THIRD_PART_PAGE:
                        manager.forceStartUpgradeWebView(upgradeInfo);
                        finish();
                        break;
                    case INNER:
                        manager.startUpgradeService(upgradeInfo.getmUrl(), upgradeInfo, true);
                        finish();
                        break;
                }
            }
        });

        NUCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox counts only when its row was shown, and the choice is saved
                // together with this upgrade's version.
                if (showPromptSetting) {
                    boolean checked = NUNotPromptCheckBox.isChecked();
                    manager.saveNotPromptSetting(checked, upgradeInfo.getmVersion());
                }
                finish();
            }
        });



    }

    private void initInnerDownloading() {
        DLProgressBar = (ProgressBar) findViewById(R.id.progress_inner_download);
        // The bar starts empty on a 0 to 100 scale; the download callbacks below replace both the
        // maximum and the value.
        DLProgressBar.setMax(100);
        DLProgressBar.setProgress(0);
        DLInstallButton = (Button) findViewById(R.id.button_insatll);
        DLInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 下载完成 覆盖安装
                if (StringUtils.isNotEmpty(DLDownloadedApkPath)) {
                    manager.installApk(DLDownloadedApkPath);
                }

            }
        });
        DLInstallLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_insatll);
        // The install row stays hidden until onDownLoadFinish reveals it, giving a second way to
        // install the same file.
        DLInstallLinearLayout.setVisibility(View.GONE);
        UpgradeDownloader.getInstance().launchDonwload(upgradeInfo.getmUrl(), new UpgradeDownloader.DownloadListener() {
            @Override
            public void onDownLoadStart(String uri) {
                DLProgressBar.setMax(100);
                // Jumps to 2 of 100 as soon as the download begins, before any real progress
                // arrives.
                DLProgressBar.setProgress(2);
            }

            @Override
            public void onProgressUpdate(int max, int progress) {
                // Uses the downloader's own scale; for example, max 4000 and progress 1000 shows
                // the bar a quarter full.
                DLProgressBar.setMax(max);
                DLProgressBar.setProgress(progress);
            }

            @Override
            public void onDownLoadFinish(String path) {
                DLProgressBar.setMax(100);
                DLProgressBar.setProgress(100);
                // Only the visibility change is posted to the UI thread; the path is stored and
                // installation is started directly in the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DLInstallLinearLayout.setVisibility(View.VISIBLE);
                    }
                });
                // Stored before installApk is called so the install button can reuse the same file
                // later.
                DLDownloadedApkPath = path;
                // 下载完成后直接弹出安装框
                manager.installApk(path);
            }

            @Override
            public void onDownLoadError(String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is posted to the UI thread; the bar keeps its last value and
                        // the install row stays hidden.
                        ToastUtil.showToast(UpgradeTipActivity.this, R.string.download_exception_warning);
                    }
                });
            }
        });
    }

    private void initForceUpgrade() {
        FUSureButton = (Button) findViewById(R.id.positiveButton);
        FUSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forced upgrades offer no cancel button; INNER reopens this screen in
                // INNER_DOWNLOADING mode through the manager instead of starting the service
                // directly.
                switch (upgradeInfo.getApproach()) {
                    case THIRD_PART_PAGE:
                        manager.forceStartUpgradeWebView(upgradeInfo);
                        finish();
                        break;
                    case INNER:
                        manager.forceStartTipActivity(MODE.INNER_DOWNLOADING, upgradeInfo);
                        finish();
                        break;
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored for forced upgrades, so the confirm button is the only way out; the null
        // check covers intents that carried no upgrade info.
        if (upgradeInfo != null && upgradeInfo.isForceUpgrade()) {
            return;
        }
        super.onBackPressed();
    }
}
