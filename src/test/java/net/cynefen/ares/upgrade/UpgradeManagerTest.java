/*
 * Tests the in-app upgrade against the upgrade server that Launcher starts. A release is
 * published, a check is made from the About page or through UpgradeManager.manualCheck, and the
 * tip screen, the download and the install intent are checked. setUp mounts external storage and
 * opens Alice's main window before each test, and tearDown signs out. UpgradeService is only
 * recorded as started, so runServiceUntilStarted creates and drives it. The polling helpers idle
 * the main looper while work elsewhere completes.
 */
package net.cynefen.ares.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.cynefen.ares.mail.StandInMail;
import net.cynefen.ui.Launcher;
import net.cynefen.ui.SettingsScreens;
import net.cynefen.ui.activity.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade check against the stand-in upgrade server, from About's row and as the manager is
 * asked, with the screens that MailChatUpgradeHelper (set at the start) shows from alice's main
 * window, and the download through UpgradeService or the forced tip.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    /**
     * The package the server offers; the downloaded file must hold exactly these bytes.
     */
    private static final byte[] APK = "a newer build of the app".getBytes();

    private Application mApp;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts of 1000 for external storage, so StatFs queries on it get
        // answers.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        mMain = SettingsScreens.mainWindow(StandInMail.ALICE, "alice-pass");
    }

    @After
    public void tearDown() throws Exception {
        SettingsScreens.signOut();
    }

    @Test
    public void aboutsCheck_findsANewVersion_downloadedByTheService_andInstalledOnceItsMd5Matches() throws Exception {
        // A non-forced release 9.0 whose notes, "Faster sync", must appear on the tip screen.
        Launcher.servers().upgrade().publish("9.0", "Faster sync", APK, false);
        Activity about = checkFromAbout();
        Activity tip = show(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT);
        assertEquals("Faster sync", ((TextView) tip.findViewById(R.id.textivew_upgrade_info)).getText().toString());
        assertTrue(UpgradeManager.getInstance().ismCanUpgrade());
        // The About page updates its version title through the main looper, so the looper is idled
        // before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.setting_has_new_version),
                ((TextView) about.findViewById(R.id.tv_check_version_title)).getText().toString());

        tip.findViewById(R.id.positiveButton).performClick();
        // The tip's confirm starts UpgradeService; once the service stops, the install intent must
        // carry the package MIME type and a file-provider URI.
        Intent install = runServiceUntilStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("net.cynefen.file.provider", install.getData().getAuthority());
        assertArrayEquals(APK, FileUtils.readFileToByteArray(apkFile()));
    }

    @Test
    public void downloadWhoseMd5DiffersFromTheCheck_isRefusedAndDeleted() throws Exception {
        // The check records the package as first published; republishing different bytes under the
        // same version then makes the downloaded package's MD5 differ from the one checked.
        Launcher.servers().upgrade().publish("9.1", "", APK, false);
        UpgradeManager.getInstance().manualCheck("mail.example");
        Activity tip = show(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT);
        // the package on the server is no longer the one that the check described
        Launcher.servers().upgrade().publish("9.1", "", "damaged".getBytes(), false);

        tip.findViewById(R.id.positiveButton).performClick();
        // A refused package starts no activity, shows the MD5 warning and deletes the downloaded
        // file.
        assertNull(runServiceUntilStarted());
        assertEquals(mApp.getString(R.string.md5_error_warning), latestToast());
        assertFalse(apkFile().exists());
    }

    @Test
    public void aboutsCheck_withNoNewerVersion_saysSo() throws Exception {
        // Publishes a version that the app does not count as newer, so the check reports the
        // newest version and opens no tip.
        Launcher.servers().upgrade().publish("1.0.2", "", APK, false);
        checkFromAbout();
        awaitToast(mApp.getString(R.string.already_newest_version));
        assertFalse(UpgradeManager.getInstance().ismCanUpgrade());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void unreachableServer_saysTheCheckFailed() throws Exception {
        // Port 1 on loopback has nothing listening, so the check fails; the finally block points
        // the property back at the test server for later tests.
        System.setProperty(UpgradeApi.UPGRADE_URL_PROPERTY, "http://127.0.0.1:1");
        try {
            UpgradeManager.getInstance().manualCheck("mail.example");
            awaitToast(mApp.getString(R.string.fetch_info_error));
        } finally {
            System.setProperty(UpgradeApi.UPGRADE_URL_PROPERTY, Launcher.servers().httpBaseUrl());
        }
    }

    @Test
    public void forcedUpgrade_cannotBeLeft_andDownloadsInTheTipBeforeInstalling() throws Exception {
        Launcher.servers().upgrade().publish("10.0", "Required", APK, true);
        UpgradeManager.getInstance().manualCheck("mail.example");
        Activity force = show(UpgradeTipActivity.MODE.FORCE_UPGRADE_HINT);
        // Back does not leave the forced tip, which keeps the user on it.
        force.onBackPressed();
        assertFalse(force.isFinishing());

        force.findViewById(R.id.positiveButton).performClick();
        // Confirming switches the tip into its downloading mode, and the download runs there
        // instead of in UpgradeService, so the install is awaited directly.
        show(UpgradeTipActivity.MODE.INNER_DOWNLOADING);
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertArrayEquals(APK, FileUtils.readFileToByteArray(apkFile()));
    }

    @Test
    public void releaseOnAWebPage_opensThePage_whoseDownloadLinkGetsThePackage_andInstallsIt() throws Exception {
        Launcher.servers().upgrade().publishPage("9.2", "On our site", APK, false);
        checkFromAbout();
        show(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT).findViewById(R.id.positiveButton).performClick();
        // A release published as a page opens UpgradeWebViewActivity on the version's .html page.
        WebView web = (WebView) Launcher.reach(UpgradeWebViewActivity.class).findViewById(R.id.webview_upgrade);
        String page = Launcher.servers().httpBaseUrl() + "/app/upgrade/9.2.html";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // the page's link, which a WebView here does not draw
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.replace(".html", ".apk")));
        Intent install = runServiceUntilStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertArrayEquals(APK, FileUtils.readFileToByteArray(apkFile()));
    }

    /** Taps About's update check on the settings tab; the About page. */
    private Activity checkFromAbout() {
        // Opens About from the settings tab, then taps its update check; the About page is
        // returned for reading its title.
        SettingsScreens.click(mMain.findViewById(R.id.layout_setting_about));
        Activity about = SettingsScreens.page(mMain);
        SettingsScreens.click(about.findViewById(R.id.layout_setting_check_new_version));
        return about;
    }

    /** The tip screen that the main window was asked to show next, in this mode. */
    private Activity show(UpgradeTipActivity.MODE mode) throws Exception {
        Activity tip = Launcher.reach(UpgradeTipActivity.class);
        // Fails unless the started tip was asked for exactly this mode.
        assertEquals(mode, tip.getIntent().getSerializableExtra(UpgradeTipActivity.INTENT_EXTRA_MODE));
        return tip;
    }

    /** Runs the service that the app started, as Android would; the activity it then started, if any. */
    private Intent runServiceUntilStarted() throws InterruptedException {
        Intent service;
        do { // the chat's MqttService started with the main window
            service = shadowOf(mApp).getNextStartedService();
        } while (!UpgradeService.class.getName().equals(service.getComponent().getClassName()));
        // Builds the service with the recorded intent; create() does not deliver the command, so
        // onStartCommand is called by hand.
        UpgradeService upgradeService = Robolectric.buildService(UpgradeService.class, service).create().get();
        upgradeService.onStartCommand(service, 0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Idles the main looper every 20 ms until the service stops itself, for at most 20 s.
        while (!shadowOf(upgradeService).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the service finished without starting an activity, as happens after a
        // refused download.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private Intent awaitStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent started = null;
        // Polls for up to 20 s and returns null if nothing was started.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(mApp).getNextStartedActivity();
            Thread.sleep(20);
        }
        return started;
    }

    private void awaitToast(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!text.equals(latestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Polls for up to 20 s and then asserts, so a timeout reports the toast that was shown
        // last.
        assertEquals(text, latestToast());
    }

    /** The text of the toast shown last (UIToast shows it in a view of its own). */
    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private File apkFile() {
        // The path where the download is expected: the app's external files directory with
        // UpgradeManager.APK_FILE_NAME.
        return new File(mApp.getExternalFilesDir(null), UpgradeManager.APK_FILE_NAME);
    }
}
