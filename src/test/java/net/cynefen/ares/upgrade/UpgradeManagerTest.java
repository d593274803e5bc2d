package net.cynefen.ares.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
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

import standin.StandInServers;

/**
 * The upgrade check through UpgradeManager against the stand-in upgrade server, as About's check
 * asks it, and the download through UpgradeService or the forced tip. The screens that the manager
 * asks its helper to show are started here as MailChatUpgradeHelper would start them from the main
 * window (which comes with the main screens).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    private static final byte[] APK = "a newer build of the app".getBytes();
    private static StandInServers sServers;

    private Application mApp;
    private final LinkedBlockingQueue<Intent> mScreens = new LinkedBlockingQueue<Intent>();

    @BeforeClass
    public static void startServers() {
        sServers = StandInServers.start();
        System.setProperty(UpgradeApi.UPGRADE_URL_PROPERTY, sServers.httpBaseUrl());
    }

    @AfterClass
    public static void stopServers() {
        sServers.stop();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        UpgradeManager.init(new UpgradeManager.UpgradeHelper() {
            @Override
            public Context getAppContext() {
                return mApp;
            }

            @Override
            public void forceStartActivity(Class<?> cls, Bundle bundle) {
                mScreens.add(new Intent(mApp, cls).putExtras(bundle));
            }
        });
    }

    @Test
    public void newVersion_isDownloadedByTheService_andInstalledOnceItsMd5Matches() throws Exception {
        sServers.upgrade().publish("9.0", "Faster sync", APK, false);
        UpgradeManager.getInstance().manualCheck("mail.example");
        Activity tip = show(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT);
        assertEquals("Faster sync", ((TextView) tip.findViewById(R.id.textivew_upgrade_info)).getText().toString());
        assertTrue(UpgradeManager.getInstance().ismCanUpgrade());

        tip.findViewById(R.id.positiveButton).performClick();
        Intent install = runServiceUntilStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("net.cynefen.file.provider", install.getData().getAuthority());
        assertArrayEquals(APK, FileUtils.readFileToByteArray(apkFile()));
    }

    @Test
    public void downloadWhoseMd5DiffersFromTheCheck_isRefusedAndDeleted() throws Exception {
        sServers.upgrade().publish("9.1", "", APK, false);
        UpgradeManager.getInstance().manualCheck("mail.example");
        Activity tip = show(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT);
        // the package on the server is no longer the one that the check described
        sServers.upgrade().publish("9.1", "", "damaged".getBytes(), false);

        tip.findViewById(R.id.positiveButton).performClick();
        assertNull(runServiceUntilStarted());
        assertEquals(mApp.getString(R.string.md5_error_warning), latestToast());
        assertFalse(apkFile().exists());
    }

    @Test
    public void noNewerVersion_saysSo() throws Exception {
        sServers.upgrade().publish("1.0.2", "", APK, false);
        UpgradeManager.getInstance().manualCheck("mail.example");
        awaitToast(mApp.getString(R.string.already_newest_version));
        assertFalse(UpgradeManager.getInstance().ismCanUpgrade());
        assertTrue(mScreens.isEmpty());
    }

    @Test
    public void unreachableServer_saysTheCheckFailed() throws Exception {
        System.setProperty(UpgradeApi.UPGRADE_URL_PROPERTY, "http://127.0.0.1:1");
        try {
            UpgradeManager.getInstance().manualCheck("mail.example");
            awaitToast(mApp.getString(R.string.fetch_info_error));
        } finally {
            System.setProperty(UpgradeApi.UPGRADE_URL_PROPERTY, sServers.httpBaseUrl());
        }
    }

    @Test
    public void forcedUpgrade_cannotBeLeft_andDownloadsInTheTipBeforeInstalling() throws Exception {
        sServers.upgrade().publish("10.0", "Required", APK, true);
        UpgradeManager.getInstance().manualCheck("mail.example");
        Activity force = show(UpgradeTipActivity.MODE.FORCE_UPGRADE_HINT);
        force.onBackPressed();
        assertFalse(force.isFinishing());

        force.findViewById(R.id.positiveButton).performClick();
        show(UpgradeTipActivity.MODE.INNER_DOWNLOADING);
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertArrayEquals(APK, FileUtils.readFileToByteArray(apkFile()));
    }

    /** The tip screen that the manager asked for next, in this mode, started. */
    private Activity show(UpgradeTipActivity.MODE mode) throws InterruptedException {
        Intent intent = mScreens.poll(20, TimeUnit.SECONDS);
        assertEquals(mode, intent.getSerializableExtra(UpgradeTipActivity.INTENT_EXTRA_MODE));
        return Robolectric.buildActivity(UpgradeTipActivity.class, intent).setup().get();
    }

    /** Runs the service that the app started, as Android would; the activity it then started, if any. */
    private Intent runServiceUntilStarted() throws InterruptedException {
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), service.getComponent().getClassName());
        UpgradeService upgradeService = Robolectric.buildService(UpgradeService.class, service).create().get();
        upgradeService.onStartCommand(service, 0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(upgradeService).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mApp).getNextStartedActivity();
    }

    private Intent awaitStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent started = null;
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
        assertEquals(text, latestToast());
    }

    /** The text of the toast shown last (UIToast shows it in a view of its own). */
    private static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private File apkFile() {
        return new File(mApp.getExternalFilesDir(null), UpgradeManager.APK_FILE_NAME);
    }
}
