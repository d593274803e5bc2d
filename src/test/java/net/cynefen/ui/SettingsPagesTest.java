/*
 * Exercises the settings tab's pages end to end. Each test signs in through
 * SettingsScreens.mainWindow against the mail servers started once in startServers, clicks a row,
 * and picks up the page that row started with page or started. It then checks AccountManager,
 * MailManager, GlobalPreferences, toasts or the next started intent. Accounts and the chosen
 * language are kept between tests, so tearDown deletes every account and sets the language back to
 * Auto. Account and mail changes finish asynchronously, so those tests poll with Launcher.await
 * and awaitToast instead of asserting at once.
 */
package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.BOB;
import static net.cynefen.ares.mail.StandInMail.latestToast;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.Launcher.reach;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.SettingsScreens.draw;
import static net.cynefen.ui.SettingsScreens.mainWindow;
import static net.cynefen.ui.SettingsScreens.page;
import static net.cynefen.ui.SettingsScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.gesture.GesturePasswordManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.StandInMail;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ares.mail.ui.activity.ServerSettingActivity;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.GesturePasswordCheckActivity;
import net.cynefen.ui.activity.LoginActivity;
import net.cynefen.ui.activity.MainActivity;
import net.cynefen.ui.fragment.LanguageSettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The pages of the main window's settings tab around the accounts, language and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    private Application mApp;
    private AccountManager mAccounts;

    @Before
    public void setUp() {
        // The application's AccountManager singleton, the one the screens use, so the tests read
        // the same accounts the screens change.
        mApp = RuntimeEnvironment.getApplication();
        mAccounts = AccountManager.getInstance(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // Closes every screen and, once the mail work has ended, deletes every account, so the
        // next test signs in from nothing.
        SettingsScreens.signOut();
        // the language chosen is kept as the accounts are: the next test starts on Auto
        GlobalPreferences.setLanguage(0);
    }

    @Test
    public void accountSettings_showTheNameFromTheServer_keepBccToSelf_andOpenTheServerSettings() throws Exception {
        MainActivity main = mainWindow(ALICE, "alice-pass");
        Account alice = mAccounts.getDefaultAccount();
        // A local nickname that does not start with the text the await checks for, so the await
        // passes only once the page shows the name from the server.
        alice.setNickName("alice");
        click(main.findViewById(R.id.layout_setting_account));
        final DispalyFragmentActivity settings = page(main);
        // the stand-in's name for her (users.txt's, or the one another test gave her)
        await("the name from the server", () -> text(settings, R.id.tv_account_name).startsWith("Alice "));

        // Read before the tap, so the test holds whatever value the account started with: one tap
        // must flip it.
        boolean bcc = MailManager.getInstance(mApp).getAccount(alice).isBccSelf();
        click(settings.findViewById(R.id.layout_setting_send_mail_to_self));
        assertEquals(!bcc, MailManager.getInstance(mApp).getAccount(alice).isBccSelf());

        // Only the started intent is checked; the server settings screen itself is never started
        // here.
        click(settings.findViewById(R.id.layout_setting_server_setting));
        assertEquals(ServerSettingActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bccToSelf_turnedOn_aMailToBobAlsoReachesHerInbox() throws Exception {
        MainActivity main = mainWindow(ALICE, "alice-pass");
        click(main.findViewById(R.id.layout_setting_account));
        // One tap on the row flips the bcc switch, as the test above shows; the compose screen is
        // then opened from the mail tab's toolbar.
        click(page(main).findViewById(R.id.layout_setting_send_mail_to_self));
        click(StartTest.mailTab(main).findViewById(R.id.layout_toolbar_menu_other));
        MailComposeActivity compose = started(main, MailComposeActivity.class);
        ((EditText) compose.findViewById(R.id.compose_to_et)).setText(BOB);
        ((EditText) compose.findViewById(R.id.compose_subject_et)).setText("Copy for me");
        // Sends the mail; it travels through the servers, so the next line polls until both
        // mailboxes hold it.
        click(compose.findViewById(R.id.textView_sure));
        await("the mail in bob's INBOX and hers", () -> StandInMail.serverMessage(BOB, "INBOX", "Copy for me") != null
                && StandInMail.serverMessage(ALICE, "INBOX", "Copy for me") != null);
    }

    @Test
    public void deletingTheDefaultAccount_movesTheDefaultToTheOther_andDeletingTheLastOpensTheLogin() throws Exception {
        // Signing in the second account makes it the default, as the change account test asserts,
        // so deleting the default removes the second account and the default falls back to the
        // first.
        MainActivity main = addAccount(mainWindow(ALICE, "alice-pass"), BOB, "bob-pass");
        deleteDefaultAccount(main);
        awaitToast("切换账号成功");
        assertEquals(ALICE, mAccounts.getDefaultAccount().getEmail());
        assertNull(mAccounts.getAccountByEmail(BOB));
        // the main window, uncovered, shows her
        SettingsScreens.controller(main).pause().resume();
        MainActivity hers = SettingsScreens.settingsTab(reach(MainActivity.class));
        assertEquals(ALICE, text(hers, R.id.tv_account_email));

        // her main window at the next start
        Launcher.launch();
        deleteDefaultAccount(SettingsScreens.settingsTab(reach(MainActivity.class)));
        assertTrue(mAccounts.getShowAccounts().isEmpty());
        reach(LoginActivity.class);
    }

    @Test
    public void signingOut_backOnTheLoginLeavesTheApp_andAfterSigningInAgainBackOnTheMainWindowDoes() throws Exception {
        deleteDefaultAccount(mainWindow(ALICE, "alice-pass"));
        LoginActivity login = reach(LoginActivity.class);
        // Back on the login screen after signing out must close the app: no screen started in the
        // test is left open.
        login.onBackPressed();
        assertEquals(Collections.emptyList(), SettingsScreens.openScreens());

        Launcher.launch();
        Launcher.signIn(reach(LoginActivity.class), ALICE, "alice-pass");
        // The same holds after signing in again: back on the main window leaves nothing open, so
        // no login screen waits under it.
        reach(MainActivity.class).onBackPressed();
        assertEquals(Collections.emptyList(), SettingsScreens.openScreens());
    }

    @Test
    public void changeAccount_addsOne_switchesWithThePasswordOnceTheTokenExpired_andSlidesAnotherAway() throws Exception {
        MainActivity main = addAccount(mainWindow(ALICE, "alice-pass"), BOB, "bob-pass");
        assertEquals(BOB, mAccounts.getDefaultAccount().getEmail());
        // Marks the first account's stored token as expired, so the switch to it below has to ask
        // for the password.
        mAccounts.getAccountByEmail(ALICE).setToken("expired");
        click(main.findViewById(R.id.layout_setting_new_msg_account));
        DispalyFragmentActivity change = page(main);
        // The list makes its rows only once it is laid out; row 0 is the account the test switches
        // to.
        layout(change);
        ListView list = (ListView) change.findViewById(R.id.liv_userlist);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Lets the confirmation dialog show before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_confirm));
        // The password prompt appears only after the confirmation, asynchronously, so the test
        // waits for its edit field.
        await("the password asked", () -> ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_edit) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input_dialog_edit)).setText("alice-pass");
        click(prompt.findViewById(R.id.input_dialog_confirm));
        awaitToast("切换账号成功");
        assertEquals(ALICE, mAccounts.getDefaultAccount().getEmail());
        // A token other than "expired" shows that the password sign-in stored a new one.
        assertFalse("expired".equals(mAccounts.getDefaultAccount().getToken("token")));

        // Row 0 is now the signed-in account, which the page refuses to delete; row 1 is the other
        // account, which goes and leaves one row.
        slideAndDelete(change, 0);
        assertEquals("暂不支持删除当前登录账号", latestToast());
        slideAndDelete(change, 1);
        assertEquals("删除成功", latestToast());
        assertNull(mAccounts.getAccountByEmail(BOB));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void otherSettings_keepTheirSwitches_andOpenTheirPages() throws Exception {
        MainActivity main = mainWindow(ALICE, "alice-pass");
        click(main.findViewById(R.id.layout_setting_other));
        DispalyFragmentActivity other = page(main);
        // Auto, because tearDown sets the language back to it after every test.
        assertEquals(mApp.getString(R.string.setting_language_auto), text(other, R.id.tv_languages));
        // Each switch is read before its tap so the test passes from either stored value; one tap
        // must flip it.
        boolean avatars = GlobalPreferences.isMailListAvatar();
        click(other.findViewById(R.id.layout_setting_mail_list_avatar));
        assertEquals(!avatars, GlobalPreferences.isMailListAvatar());
        boolean upload = GlobalPreferences.isUploadSentMail();
        click(other.findViewById(R.id.cb_upload_sent_mail));
        assertEquals(!upload, GlobalPreferences.isUploadSentMail());

        // rows and titles are parallel arrays: each row's page must show the matching title in its
        // toolbar, and page takes the next started intent, so each pass finds the page its own tap
        // started.
        int[] rows = {R.id.layout_setting_mail_sign, R.id.layout_setting_secret_protected, R.id.layout_setting_languages};
        int[] titles = {R.string.setting_mail_sign, R.string.setting_secret_protected, R.string.setting_languages};
        for (int i = 0; i < rows.length; i++) {
            click(other.findViewById(rows[i]));
            assertEquals(mApp.getString(titles[i]), text(page(other), R.id.textView_toolbar_title));
        }
    }

    @Test
    public void language_isSavedOnlyOnceChanged_andTheMainWindowRestartsInIt() throws Exception {
        DispalyFragmentActivity language = languagePage(mainWindow(ALICE, "alice-pass"));
        View save = language.findViewById(R.id.textView_sure);
        // Save stays disabled until a language other than the saved one is picked.
        assertFalse(save.isEnabled());
        click(language.findViewById(R.id.radio_chinese));
        assertTrue(save.isEnabled());
        click(save);
        assertEquals(LanguageSettingFragment.Language.CHINESE,
                LanguageSettingFragment.Language.parse(GlobalPreferences.getLanguage()));
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masks out the other flags, so only FLAG_ACTIVITY_CLEAR_TASK is compared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // SettingsScreens.start sees FLAG_ACTIVITY_CLEAR_TASK and closes the old screens first;
        // the new window must run in the Chinese resources, down to its last tab's title.
        MainActivity restarted = SettingsScreens.start(MainActivity.class, restart);
        assertEquals(Locale.CHINESE.getLanguage(),
                restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("设置", lastTabTitle(restarted));
    }

    @Test
    public void chineseChosen_staysChineseAtTheNextStart() throws Exception {
        choose(mainWindow(ALICE, "alice-pass"), R.id.radio_chinese);
        // the next start: a new process, in the device's English, starts the application again
        SettingsScreens.destroyScreens();
        RuntimeEnvironment.setQualifiers("en");
        mApp.onCreate();
        Launcher.launch();
        assertEquals("设置", lastTabTitle(reach(MainActivity.class)));
    }

    @Test
    @Config(qualifiers = "zh")
    public void auto_onAChineseDevice_showsChinese() throws Exception {
        // The device runs in Chinese for this test; English is picked first so that Auto is a
        // change and can be saved.
        MainActivity english = choose(mainWindow(ALICE, "alice-pass"), R.id.radio_english);
        assertEquals("Settings", lastTabTitle(english));
        // Auto follows the device, so the tab title returns to the Chinese one.
        assertEquals("设置", lastTabTitle(choose(english, R.id.radio_auto)));
    }

    /** The language page, from the settings tab's Other settings. */
    private static DispalyFragmentActivity languagePage(MainActivity main) {
        click(main.findViewById(R.id.layout_setting_other));
        // Two pages deep: page(main) is Other settings, and page(other) is the language page that
        // the languages row starts.
        DispalyFragmentActivity other = page(main);
        click(other.findViewById(R.id.layout_setting_languages));
        return page(other);
    }

    /** Chooses the language and saves it; the main window that restarts in it. */
    private static MainActivity choose(MainActivity main, int radio) {
        DispalyFragmentActivity language = languagePage(main);
        click(language.findViewById(radio));
        click(language.findViewById(R.id.textView_sure));
        // Starts the restart intent that the save produced and returns the new main window, so
        // callers go on with it.
        return SettingsScreens.start(MainActivity.class, shadowOf(language).getNextStartedActivity());
    }

    private static String lastTabTitle(MainActivity main) {
        // The settings tab is the last child of the tab bar, as SettingsScreens.settingsTab also
        // takes it.
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_main_tabs);
        return ((TextView) tabs.getChildAt(tabs.getChildCount() - 1).findViewById(R.id.tv_main_tab_title)).getText().toString();
    }

    @Test
    public void appLock_asksForTheGesture_whenTheAppComesBackFromTheBackground() throws Exception {
        MainActivity main = mainWindow(ALICE, "alice-pass");
        // Saves a pattern and turns the lock on before the trip to the background.
        GesturePasswordManager.getInstance().saveGesturePassword("1236");
        GesturePasswordManager.getInstance().setGesturePasswordUnlock(true);
        ActivityManager activities = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // Copies the running processes, empties the list while the window stops and puts the copy
        // back before the restart, so the stop happens with no process in the foreground and the
        // restart with it back.
        List<ActivityManager.RunningAppProcessInfo> foreground = new ArrayList<>(activities.getRunningAppProcesses());
        shadowOf(activities).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        SettingsScreens.controller(main).pause().stop();
        shadowOf(activities).setProcesses(foreground);
        SettingsScreens.controller(main).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The return must start the gesture check; drawing dots 0, 1, 2 and 5 in one stroke closes
        // it and leaves the lock on.
        GesturePasswordCheckActivity check = started(main, GesturePasswordCheckActivity.class);
        draw(check, 0, 1, 2, 5);
        assertTrue(check.isFinishing());
        assertTrue(GesturePasswordManager.getInstance().isGesturePasswordUnlock());
    }

    /** Adds the account as the change account page's "add" does; the main window it then opens. */
    private MainActivity addAccount(MainActivity main, String email, String password) throws Exception {
        // The change account page's add button leads to the login screen; signing in there ends on
        // a main window, switched to its settings tab.
        click(main.findViewById(R.id.layout_setting_new_msg_account));
        click(page(main).findViewById(R.id.btn_addaccount));
        Launcher.signIn(reach(LoginActivity.class), email, password);
        return SettingsScreens.settingsTab(reach(MainActivity.class));
    }

    private void deleteDefaultAccount(MainActivity main) {
        click(main.findViewById(R.id.layout_setting_account));
        DispalyFragmentActivity settings = page(main);
        // The account page's delete asks in a MaterialDialog; its positive button confirms, and
        // the page must then finish.
        click(settings.findViewById(R.id.tv_account_del));
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertTrue(settings.isFinishing());
    }

    /** Slides the row left to uncover its delete button, then taps the button. */
    private static void slideAndDelete(Activity activity, int position) {
        layout(activity);
        ListView list = (ListView) activity.findViewById(R.id.liv_userlist);
        View row = list.getChildAt(position);
        // Touches sit halfway down the row, with x counted from its right edge: for a row ending
        // at 480 the drag runs from 460 to 330.
        float y = row.getTop() + row.getHeight() / 2f;
        float right = row.getRight();
        touch(list, MotionEvent.ACTION_DOWN, right - 20, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 100, y);
        touch(list, MotionEvent.ACTION_MOVE, right - 150, y);
        touch(list, MotionEvent.ACTION_UP, right - 150, y);
        // Runs main-looper work delayed by up to 500 ms, so what the slide posted has run before
        // the second tap lands on the uncovered delete button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(list, MotionEvent.ACTION_DOWN, right - 20, y);
        touch(list, MotionEvent.ACTION_UP, right - 20, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and no meta keys are held; the event goes straight
        // to the list, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measures and lays out a fixed 480 by 800 screen, so the list creates its row views and
        // their positions are known.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitToast(final String text) throws Exception {
        // Polls through Launcher.await until the latest toast equals the text.
        await("the toast " + text, () -> text.equals(latestToast()));
    }
}
