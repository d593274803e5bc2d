/*
 * Swipe-back page without a title bar that loads the upgrade info's URL in an UpgradeWebView and
 * registers itself with that view. Download links the view intercepts come back here, are checked
 * by UpgradeManager, and are started as an upgrade service.
 */
package net.cynefen.ares.upgrade;

import android.os.Bundle;
import android.view.Window;

import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.uitools.ToastUtil;

public class UpgradeWebViewActivity extends BaseSwipeBackActivity {

    public static final String INTENT_EXTRA_UPGRADE_INFO = "intent_extra_upgrade_info";

    private UpgradeWebView mUpgradeWebView;
    private UpgradeInfo mUpgradeInfo;

    private UpgradeManager mUpgradeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrade_webview);
        setSwipeBack();
        mUpgradeInfo = (UpgradeInfo) getIntent().getSerializableExtra(INTENT_EXTRA_UPGRADE_INFO);
        mUpgradeWebView = (UpgradeWebView) findViewById(R.id.webview_upgrade);
        // The upgrade info extra must be present, because its URL is read here without a null
        // check.
        mUpgradeWebView.loadUrl(mUpgradeInfo.getmUrl());
        mUpgradeWebView.setmUpgradeWebViewActivity(this);
        mUpgradeManager = UpgradeManager.getInstance();
    }



    public void startDownloadService(String originUrl) {
        UpgradeDownloader downloader = UpgradeDownloader.getInstance();
        // Only one download runs at a time: while UpgradeDownloader reports one running, a toast
        // is shown and the click is dropped.
        if (downloader.isDownloading()) {
            ToastUtil.showToast(UpgradeWebViewActivity.this, R.string.now_downloading_upgrade);
            return;
        }
        // Passes the clicked URL rather than the info's own URL, with the same info and flag that
        // the normal-upgrade dialog uses.
        mUpgradeManager.startUpgradeService(originUrl, mUpgradeInfo, true);
    }

    public boolean validUrl(String url) {
        return mUpgradeManager.validDownloadUrl(url);
    }


    @Override
    public void onBackPressed() {
        // Back closes the page only for non-forced upgrades; otherwise it is ignored.
        if (!mUpgradeInfo.isForceUpgrade()) {
            super.onBackPressed();
        }
    }

    public UpgradeInfo getmUpgradeInfo() {
        return mUpgradeInfo;
    }

    public void setmUpgradeInfo(UpgradeInfo mUpgradeInfo) {
        this.mUpgradeInfo = mUpgradeInfo;
    }
}
