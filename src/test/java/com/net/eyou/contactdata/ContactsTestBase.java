/*
 * Shared fixture and screen helpers for the contacts tests. The class hooks start StandInServers
 * once per test class and stop it afterwards. signIn builds alice's Account by hand, pointing its
 * server URL, CardDAV config item, token and Protocol.BASE_URL at those servers; signOut deletes
 * the account again. For Robolectric screens, start and started replay the intent the app fired,
 * await pumps the main looper until a condition holds, text lays the window out and finds a shown
 * TextView by exact text, and tap clicks the nearest clickable ancestor of that view. open and
 * openUsersOfMobile chain these to walk a directory tree page by page.
 */
package com.net.eyou.contactdata;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.net.eyou.contactdata.ui.fragment.BasicFregment;
import com.net.eyou.contactdata.util.network.Protocol;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.account.StructEvent;
import net.cynefen.ares.framework.constant.GlobalConstants;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * Signs alice in as the login does (her server URL, token, server map with the CardDAV host, the
 * structure entries) against the stand-in servers, and drives the contact screens.
 */
public abstract class ContactsTestBase {

    static final String ALICE = "alice@mail.example";
    static final String BOB = "bob@mail.example";
    static final String CAROL = "carol@mail.example";

    /**
     * Static so that one server set, started in the class hook, serves every test of a subclass.
     */
    static StandInServers sServers;
    Context mContext;
    Account mAccount;

    @BeforeClass
    public static void startServers() {
        sServers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        sServers.stop();
    }

    @Before
    public void signIn() {
        mContext = RuntimeEnvironment.getApplication();
        Account alice = new Account(mContext, ALICE);
        AccountManager.getInstance(mContext).addAccount(alice);
        // Later settings are applied to the account returned by AccountManager for alice's uuid,
        // and that same object becomes the default account.
        mAccount = AccountManager.getInstance(mContext).getAccount(alice.getUuid());
        AccountManager.getInstance(mContext).setDefaultAccount(mAccount);
        mAccount.setPassword("alice-pass");
        Map<String, ConfigItem> items = new HashMap<>();
        // The "carddav" entry of the server map points at the servers' base URL, so CardDAV
        // requests go there.
        items.put("carddav", new ConfigItem(sServers.httpBaseUrl(), 0, 0));
        ServerConfig config = ServerConfig.getCleanData();
        config.SetServerConfig(items);
        mAccount.setConfig(config);
        mAccount.setmServerUrl(sServers.httpBaseUrl());
        // The token is issued for alice by the servers' account API, so requests made with this
        // account carry a token that API has issued.
        mAccount.setToken(sServers.accountApi().issueToken(ALICE));
        mAccount.setHas_carddav("1");
        mAccount.setContactModule(true);
        // Gson parses this lenient JSON, with unquoted names and single quotes, into two
        // StructEvent entries: a default "All" of type global and a non-default "Mine" of type
        // group.
        List<StructEvent> structs = new Gson().fromJson(
                "[{name:'All',type:'global',is_default:1},{name:'Mine',type:'group',is_default:0}]",
                new TypeToken<List<StructEvent>>() { }.getType());
        mAccount.setItems(structs);
        // Static fields outlive a single test, so these base URLs are reset on every signIn rather
        // than once.
        GlobalConstants.EMAIL_BASE_URL = null;
        GlobalConstants.BASE_WEBDAV_URL = null;
        Protocol.BASE_URL = sServers.httpBaseUrl();
    }

    /** Other tests sign alice in their own way. */
    @After
    public void signOut() {
        // Deleting the account means the next signIn adds alice again from scratch.
        AccountManager.getInstance(mContext).deleteAccount(mAccount);
    }

    /** Runs the main looper (and its delayed tasks) until done holds, while the app's threads work. */
    static void await(String what, Callable<Boolean> done) throws Exception {
        // Polls for up to 60 seconds. Each pass advances the main looper's clock by 100 ms,
        // running due and delayed tasks, then checks the condition and sleeps 20 ms so other
        // threads can progress. On timeout the test fails, naming what it waited for.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its views
        // exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the app asked for last, of this type. */
    static Intent started(Class<?> type) {
        // getNextStartedActivity removes the oldest start not yet read, so each call consumes one
        // start; null means the app started nothing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // A start of any other class fails the test, naming the class that was started.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return intent;
    }

    /** The view showing this text, after laying the screen out as a phone would. */
    static TextView text(Activity activity, String text) {
        return find(layout(activity), text);
    }

    /** A frame: measures and lays the screen out. */
    static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An exact 1080 by 1920 measure and layout makes list views bind their rows and gives
        // isShown a phone-sized window to check.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /**
     * A depth-first search in child order that returns the first match. The whole text must equal
     * the given string, and the view must be shown, which counts its ancestors too, so hidden
     * copies are skipped.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the global scope down to the users of Engineering / Mobile, on the screen's tree. */
    static void openUsersOfMobile(final FragmentActivity screen) throws Exception {
        // The tree's root level loads asynchronously, so the test waits for the domain row before
        // the first tap.
        await("the domains", () -> text(screen, "mail.example") != null);
        open(screen, "mail.example", "Engineering");
        open(screen, "Engineering", "Mobile");
        open(screen, "Mobile", BOB);
    }

    /** Taps a row of the tree and waits until its page has loaded (the progress dialog is gone). */
    static void open(final FragmentActivity screen, String row, final String expected) throws Exception {
        tap(screen, row);
        // After the tap, the tree page is found among the screen's fragments so that its progress
        // dialog can be watched.
        final BasicFregment page = tree(screen.getSupportFragmentManager());
        await(expected, () -> !page.mMaterialProgressDialog.isShowing() && text(screen, expected) != null);
    }

    /**
     * Searches depth-first through each fragment and its child fragments and returns the first
     * BasicFregment; it returns null if there is none.
     */
    private static BasicFregment tree(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            BasicFregment found = fragment instanceof BasicFregment ? (BasicFregment) fragment
                    : tree(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row or button that shows the text. */
    static void tap(Activity activity, String text) {
        View view = text(activity, text);
        assertNotNull("no \"" + text + "\" on " + activity.getClass().getSimpleName(), view);
        // Climbs from the matched text to the first ancestor with a click listener; for example, a
        // label inside a list row resolves to the row itself.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The frame after the tap comes before any answer that the tap asked for.
        layout(activity);
    }
}
