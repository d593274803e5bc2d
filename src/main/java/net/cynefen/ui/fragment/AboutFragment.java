/*
 * Shows the about screen: the app version, an upgrade hint row, a market link and a privacy
 * agreement link. The fragment registers with the UpgradeManager singleton, and each upgrade
 * callback maps to one of four UpgradeHintState values that refreshUpgradeHint applies to the hint
 * text, red dot and progress bar. initView picks the starting state from the manager's current
 * flags, so a check or download already running shows correctly when the screen opens.
 */
package net.cynefen.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.google.gson.JsonObject;

import net.cynefen.AppHelper;
import net.cynefen.R;
import net.cynefen.RawJsonUtils;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.ares.upgrade.UpgradeInfo;
import net.cynefen.ares.upgrade.UpgradeManager;

public class AboutFragment extends BaseFragment implements UpgradeManager.UpgradeInfoListener {

    /**
     * The view fields below are assigned by AboutFragment_ViewBinding when the layout is bound,
     * and set back to null by its unbind.
     */
    protected RelativeLayout mLayoutCheckNewVersion;

    protected RelativeLayout mLayoutOpenMarket;

    protected TextView mTextViewPrivacyAgreement;

    protected TextView mTextViewCurrentVersion;

    protected ImageView mImgLogo;

    protected TextView mUpgradeHintTextView;
    protected ImageView mNewVersionRedPoint;

    protected ProgressBar mProgressBar;

    private AccountManager accountManager;
    private Account account;
    Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = AccountManager.getInstance(getContext());
        // The default account is read once, at creation; onClick falls back to this account's
        // email domain when the config has no upload domain.
        account = accountManager.getDefaultAccount();
        // After this call, any of the UpgradeInfoListener methods may arrive, and each one ends in
        // refreshUpgradeHint.
        UpgradeManager.getInstance().addNewVersionListner(this);
    }

    @Override
    public void hasNewVersion(boolean b, UpgradeInfo upgradeInfo) {
        if (b) {
            refreshUpgradeHint(UpgradeHintState.HasNewVersion);
        } else {
            refreshUpgradeHint(UpgradeHintState.Normal);
        }
    }

    @Override
    public void onStartDownloadUpgradeFile() {
        refreshUpgradeHint(UpgradeHintState.Downloading);
    }

    @Override
    public void onEndDownloadUpgradeFile() {
        refreshUpgradeHint(UpgradeHintState.Normal);
    }

    @Override
    public void onStartCheckUpgrade() {
        refreshUpgradeHint(UpgradeHintState.Checking);

    }

    @Override
    public void onEndCheckUpgrade() {
        // This callback carries no result, so the manager's ismCanUpgrade flag decides whether the
        // finished check shows the new-version hint.
        if (UpgradeManager.getInstance().ismCanUpgrade()) {
            refreshUpgradeHint(UpgradeHintState.HasNewVersion);
        } else {
            refreshUpgradeHint(UpgradeHintState.Normal);
        }
    }

    private enum UpgradeHintState {
        Normal,
        HasNewVersion,
        Checking,
        Downloading
    }

    /**
     * Posts the change through runOnUiThread, which runs it at once on the main thread or queues
     * it from any other thread; when the fragment has no activity, the update is dropped.
     */
    private void refreshUpgradeHint(final UpgradeHintState upgradeHintState) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every case sets all three views, so nothing is left over from the previous
                    // state; only HasNewVersion shows the red dot, and only Checking and
                    // Downloading show the progress bar.
                    switch (upgradeHintState) {
                        case Normal:
                            mUpgradeHintTextView.setText(R.string.setting_check_new_version);
                            mNewVersionRedPoint.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            break;
                        case HasNewVersion:
                            mUpgradeHintTextView.setText(R.string.setting_has_new_version);
                            mNewVersionRedPoint.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            break;
                        case Checking:
                            mUpgradeHintTextView.setText(R.string.setting_checking_new_version);
                            mNewVersionRedPoint.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            break;
                        case Downloading:
                            mUpgradeHintTextView.setText(R.string.setting_downloading_new_version);
                            mNewVersionRedPoint.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });
        }

    }

    @Override
    public void initData() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    public void initView(View view) {
        mTextViewCurrentVersion.setText(getString(R.string.current_version, SystemTool.getAppVersionName(getActivity())));
        // Priority order: an active download wins over an active check, which wins over an
        // available upgrade, so reopening mid-download shows Downloading even when an upgrade is
        // known.
        if (UpgradeManager.getInstance().isDownloading()) {
            refreshUpgradeHint(UpgradeHintState.Downloading);
        } else if (UpgradeManager.getInstance().isChecking()) {
            refreshUpgradeHint(UpgradeHintState.Checking);
        } else if (UpgradeManager.getInstance().ismCanUpgrade()) {
            refreshUpgradeHint(UpgradeHintState.HasNewVersion);
        } else {
            refreshUpgradeHint(UpgradeHintState.Normal);
        }
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void setListener() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_setting_check_new_version:
                // The raw default config is read on every click; its uploadDomain value, when
                // present, is the domain passed to manualCheck.
                JsonObject data = RawJsonUtils.get(MailChatApplication.getInstance(), R.raw.email_default_config);
                if (data.has("uploadDomain")) {
                    UpgradeManager.getInstance().manualCheck(data.get("uploadDomain").getAsString());
                } else {
                    UpgradeManager.getInstance().manualCheck(account.getEmail().split("@")[1]);
                }
                break;
            case R.id.layout_setting_open_market:
                openAppInMarket(getActivity());
                break;
            case R.id.tv_privacy_agreement:
                // Opens the page bundled in the app's assets in the app's web view screen.
                AppHelper.actionWebViewFragment(getActivity(), "file:///android_asset/xieyi.html");
                break;
        }
    }

    /**
     * Tries the market scheme first. If starting that activity throws, for example because no
     * store app handles it, it retries with the web listing URL, and a failure there is only
     * printed.
     */
    private void openAppInMarket(Context context) {
        if (null == context) {
            return;
        }
        String packName = context.getPackageName();
        try {
            gotoMarket(context, packName);
        } catch (Exception e) {
            try {
                String marketUrl = "http://market.android.com/details?id=" + packName;
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(marketUrl)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 到应用市场进行评论
     *
     * @param context  上下文
     * @param packName 包名
     */
    private void gotoMarket(Context context, String packName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packName));
        context.startActivity(intent);
    }

}
