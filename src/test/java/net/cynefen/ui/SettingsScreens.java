/*
 * Static helpers the UI tests share to start screens as Android would and to drive them. Every
 * screen started through start goes into one static list of controllers, newest first. controller,
 * openScreens and destroyScreens read that list, and destroyScreens, called directly or through
 * signOut, must run after each test so the next one begins with an empty list. Each helper that
 * acts on a screen idles the main looper afterwards, so work the action posted has run before the
 * caller asserts.
 */
package net.cynefen.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.LoginActivity;
import net.cynefen.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the settings tab in a plain host activity, as the main screen's tab holds it, and
 * the screens that its rows start, started as Android would start them.
 */
public final class SettingsScreens {

    /**
     * Newest first, because start inserts at index 0; the list outlives a test until
     * destroyScreens clears it.
     */
    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    private SettingsScreens() {
    }

    /** Signs in from the launcher as a person does; the main window, on its settings tab. */
    public static MainActivity mainWindow(String email, String password) throws Exception {
        Launcher.launch();
        Launcher.signIn(Launcher.reach(LoginActivity.class), email, password);
        return settingsTab(Launcher.reach(MainActivity.class));
    }

    public static MainActivity settingsTab(MainActivity main) {
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_main_tabs);
        // The settings tab is the last child of the tab bar; click also idles the main looper.
        click(tabs.getChildAt(tabs.getChildCount() - 1));
        return main;
    }

    /** The controller that started the activity, to take it through its life. */
    public static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : sStarted) {
            // Compares by identity, so only the controller that built this very activity matches;
            // an activity not started through start fails the test.
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** A plain host activity showing the fragments, as the main screen's tabs show them. */
    public static FragmentActivity host(Fragment... fragments) {
        // The host is itself started through start, so it is listed and closed with the other
        // screens.
        FragmentActivity host = start(FragmentActivity.class, new Intent());
        for (Fragment fragment : fragments) {
            // commitNow attaches each fragment before the next one is added, all in the same
            // android.R.id.content container.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** Starts the activity; an intent that clears the task first closes the screens in it, as Android does. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // Closes every earlier screen first, as clearing the task would on a device.
            destroyScreens();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sStarted.add(0, controller);
        // setup takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        T activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that the caller has just started, which must be of this type. */
    public static <T extends Activity> T started(Activity caller, Class<T> type) {
        // Takes the caller's next started intent off the shadow's queue, so each call sees a new
        // one; the assert fails the test if it is for another screen.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The page that DispalyFragmentActivity shows, started from the caller. */
    public static DispalyFragmentActivity page(Activity caller) {
        return started(caller, DispalyFragmentActivity.class);
    }

    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // type.cast throws ClassCastException if the container holds another type, and passes null
        // through when it holds none.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_container));
    }

    /** The screens started that are still open, neither finished nor closed with their task. */
    public static List<Activity> openScreens() {
        List<Activity> open = new ArrayList<>();
        for (ActivityController<?> controller : sStarted) {
            // A screen counts as open while it is neither finishing nor destroyed.
            if (!controller.get().isFinishing() && !controller.get().isDestroyed()) {
                open.add(controller.get());
            }
        }
        return open;
    }

    /** In @After: destroys the screens started. */
    public static void destroyScreens() {
        for (ActivityController<?> controller : sStarted) {
            // Already destroyed screens are skipped; the rest go through pause, stop and destroy
            // in that order.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        sStarted.clear();
    }

    /** Closes the screens and deletes every account, so that the next test starts signed out. */
    public static void signOut() throws Exception {
        destroyScreens();
        AccountManager accounts = AccountManager.getInstance(RuntimeEnvironment.getApplication());
        // A folder load still running saves its account again, a deleted one too: once the mail
        // work has ended, the accounts stored then go.
        for (long end = System.currentTimeMillis() + 20000; !mailWorkDone() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Reloads the accounts from storage, so those saved by that work are deleted too.
        accounts.loadAccounts();
        // Walks an array copy, so the loop does not depend on whether deleteAccount changes the
        // list.
        for (Account account : accounts.getAccounts().toArray(new Account[0])) {
            accounts.deleteAccount(account);
        }
    }

    /** Whether the mail work that the screens started has ended. */
    public static boolean mailWorkDone() throws Exception {
        // Reads MailManager's private thread pool by reflection; getActiveCount counts only tasks
        // running at that moment, and only approximately.
        Field pool = MailManager.class.getDeclaredField("mThreadPool");
        pool.setAccessible(true);
        return ((ThreadPoolExecutor) pool.get(MailManager.getInstance(RuntimeEnvironment.getApplication()))).getActiveCount() == 0;
    }

    /** A tap; the bound views take the next one once the main looper has run. */
    public static void click(View view) {
        // performClick runs the listener at once; idling then runs what the listener posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a pattern through the dots (0 to 8, row by row) with one stroke of the finger. */
    public static void draw(Activity activity, int... dots) {
        View lock = activity.findViewById(R.id.view_lock);
        // A 300 by 300 lock is a 3 by 3 grid of 100-pixel cells: dot n sits at x = 50 + n % 3 *
        // 100 and y = 50 + n / 3 * 100, so dot 5 is at (250, 150).
        lock.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, 300, 300);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The first dot is pressed and the others are reached by moves, each one millisecond
            // later, so together they make one stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            lock.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action,
                    50 + dots[i] % 3 * 100, 50 + dots[i] / 3 * 100, 0));
        }
        // Lifts the finger on the last dot; at least one dot is needed, since with none
        // dots[dots.length - 1] throws ArrayIndexOutOfBoundsException.
        lock.dispatchTouchEvent(MotionEvent.obtain(time, time + dots.length, MotionEvent.ACTION_UP,
                50 + dots[dots.length - 1] % 3 * 100, 50 + dots[dots.length - 1] / 3 * 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
