package net.cynefen.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.net.eyou.contactdata.util.network.Protocol;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.cynefen.MailChatApplication;
import net.cynefen.R;
import net.cynefen.ares.mail.StandInMail;
import net.cynefen.RawJsonUtils;
import net.cynefen.ares.upgrade.UpgradeApi;
import net.cynefen.ui.activity.LoginActivity;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * The host's part of a start, for the tests and the start command: the stand-ins with the app's
 * settings pointed at them, the launcher started from the manifest as Android starts it, and each
 * screen that the app starts then built and shown in turn, as a person follows them.
 */
public final class Launcher {

    /**
     * Null until the first servers() call; it is read and set only inside that synchronized
     * method.
     */
    private static StandInServers sServers;

    private Launcher() {
    }

    /** The stand-ins of this machine (started once), which the app's settings name. */
    public static synchronized StandInServers servers() {
        // Only the first call sets the properties; later calls return the same servers.
        if (sServers == null) {
            sServers = StandInMail.servers();
            String http = sServers.httpBaseUrl();
            System.setProperty(RawJsonUtils.PROPERTY_PREFIX + "mserver_url", http.substring(http.indexOf("//") + 2));
            System.setProperty(UpgradeApi.UPGRADE_URL_PROPERTY, http);
            System.setProperty(MailChatApplication.OSS_END_POINT_PROPERTY, sServers.oss().endpoint());
            // Unlike the property above, this static field keeps the scheme.
            Protocol.BASE_URL = http;
        }
        return sServers;
    }

    /**
     * Starts the launcher screen from the manifest; the permissions it asks for are granted as
     * Android grants them, those that the manifest declares, READ_EXTERNAL_STORAGE with WRITE.
     */
    public static Activity launch() throws Exception {
        servers();
        Application app = RuntimeEnvironment.getApplication();
        // Only permissions that the manifest declares and that appear in the list below are
        // granted, so an undeclared one stays denied.
        for (String declared : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE).contains(declared)) {
                shadowOf(app).grantPermissions(declared);
            }
        }
        // A bound service is reached as Android hands it over: paho's MqttService, for the chat.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class).create().get().onBind(new Intent()));
        // The manifest's launcher class is resolved by name and started through the same builder
        // as every later screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return SettingsScreens.start(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
    }

    /** Shows each screen that the app starts until one of this type shows; that one. */
    public static <T extends Activity> T reach(final Class<T> type) throws Exception {
        // A one-slot array, so the anonymous Callable can record the last screen it built.
        final Activity[] shown = new Activity[1];
        await(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll builds at most one queued start. Screens in between are built and
                // shown as well, so their own starts join the queue.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    shown[0] = SettingsScreens.start(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next);
                }
                // A poll that finds nothing queued keeps the last screen, so a target built on an
                // earlier poll still matches.
                return type.isInstance(shown[0]);
            }
        });
        return type.cast(shown[0]);
    }

    /** Types the address and password on the login screen and taps to sign in. */
    public static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.actv_account_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_account_password)).setText(password);
        // The tap only starts sign-in; what follows runs later on the looper, so callers go on
        // with reach or await.
        SettingsScreens.click(login.findViewById(R.id.bt_login));
    }

    /** Runs the main looper, its delayed tasks too, until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is tested before any idling, so one that already holds returns at once.
        // Otherwise each pass sleeps 20 ms of real time and advances the looper 100 ms so delayed
        // tasks run, and the test fails after 60 seconds of real time.
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(20)) {
            assertTrue("never got: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
