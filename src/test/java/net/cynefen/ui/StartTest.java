package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.BOB;
import static net.cynefen.ares.mail.StandInMail.deliver;
import static net.cynefen.ares.mail.StandInMail.latestToast;
import static net.cynefen.ares.mail.StandInMail.message;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.Launcher.launch;
import static net.cynefen.ui.Launcher.reach;
import static net.cynefen.ui.Launcher.signIn;
import static net.cynefen.ui.SettingsScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.ui.activity.FilePickerActivity;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.NoMailGuideActivity;
import net.cynefen.ecloud.ui.activity.DownloadandUploadActivity;
import net.cynefen.filepicker.model.FileListItem;
import net.cynefen.ui.activity.LoginActivity;
import net.cynefen.ui.activity.MainActivity;
import net.cynefen.ui.activity.MainTab;
import net.cynefen.ui.activity.WelcomeActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start, from the launcher as a person goes: welcome, login, the main window and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        // JUnit runs this once, before the first test in the class.
        Launcher.servers();
    }

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Launcher.servers().greenMail().purgeEmailFromAllMailboxes();
    }

    @After
    public void tearDown() throws Exception {
        // Signing out after each test keeps a saved account from changing where the next launch
        // leads.
        SettingsScreens.signOut();
    }

    /** Alice signs in from the launcher; her main window. */
    static MainActivity signedIn() throws Exception {
        launch();
        signIn(reach(LoginActivity.class), ALICE, "alice-pass");
        return reach(MainActivity.class);
    }

    @Test
    public void withNoAccount_welcomeLeadsToLogin_andSigningInReachesTheTabsWithTheInbox() throws Exception {
        // Two messages from bob are in alice's inbox before the app first starts.
        deliver(ALICE, message(BOB, ALICE, "Lunch?", "At noon", null, null));
        deliver(ALICE, message(BOB, ALICE, "Dinner?", "At eight", null, null));
        // With no saved account, the launcher's first screen is the welcome screen.
        assertTrue(launch() instanceof WelcomeActivity);
        LoginActivity login = reach(LoginActivity.class);
        signIn(login, ALICE, "alice-pass");
        final MainActivity main = reach(MainActivity.class);
        Account alice = AccountManager.getInstance(mApp).getDefaultAccount();
        assertEquals(ALICE, alice.getEmail());
        // the server map's servers: the stand-in's mail server and its chat broker
        assertEquals(Launcher.servers().imapPort(), alice.getConfig().getImap().getPort());
        assertTrue(alice.isImModule() && alice.isContactModule() && alice.isIsDiskModule());
        // The list is polled until both subjects are on screen and the mail work is done; the idle
        // then runs UI updates posted meanwhile, before the previews are read.
        await("the INBOX listed", () -> subjects(main).containsAll(Arrays.asList("Lunch?", "Dinner?")) && SettingsScreens.mailWorkDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("At noon", preview(main, "Lunch?"));
        assertEquals("At eight", preview(main, "Dinner?"));
        assertEquals(MailFolder.Type.INBOX, MailManager.getInstance(mApp).getCurrentFolder().getType());
    }

    @Test
    public void wrongPassword_showsTheRefusedPasswordMessage() throws Exception {
        launch();
        signIn(reach(LoginActivity.class), ALICE, "not-her-password");
        await("the refused password", () -> mApp.getString(R.string.toast_login_failed).equals(latestToast()));
        // After a refused password no default account is saved.
        assertNull(AccountManager.getInstance(mApp).getDefaultAccount());
    }

    @Test
    public void startingAgain_withTheSavedAccount_reachesTheTabsDirectly() throws Exception {
        signedIn();
        // The screens are destroyed but the account stays saved, because signOut runs only in
        // tearDown.
        SettingsScreens.destroyScreens();
        launch();
        // The launcher starts its next screen some time after launch, so that start is awaited;
        // peek leaves it queued for reach to start.
        await("the next screen", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).peekNextStartedActivity().getComponent().getClassName());
        reach(MainActivity.class);
    }

    @Test
    public void expiredToken_asksForThePassword_andGoesOn() throws Exception {
        signedIn();
        SettingsScreens.destroyScreens();
        // the server no longer knows the token that the account keeps
        AccountManager.getInstance(mApp).getDefaultAccount().setToken("expired");
        launch();
        await("the password prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input_dialog_edit)).setText("alice-pass");
        click(prompt.findViewById(R.id.input_dialog_confirm));
        reach(MainActivity.class);
        // After the password is entered, the account keeps a new token instead of "expired".
        assertFalse("expired".equals(AccountManager.getInstance(mApp).getDefaultAccount().getToken("token")));
    }

    @Test
    public void tabs_showMessagesMailContactsDiskAndSettings() throws Exception {
        MainActivity main = signedIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager_main);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_main_tabs);
        // Character i of the order string names the tab at child i of the tab bar.
        assertEquals("amdcs", AccountManager.getInstance(mApp).getDefaultAccount().getMainTabMenuShowOrder());
        // The loop clicks from the last tab to the first; each click must select that tab and show
        // its fragment class and title.
        for (int i = tabs.getChildCount() - 1; i >= 0; i--) {
            click(tabs.getChildAt(i));
            MainTab tab = MainTab.charTagToTab("amdcs".charAt(i));
            Fragment shown = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            assertEquals(tab.getClz(), shown.getClass());
            assertTrue(tabs.getChildAt(i).isSelected());
            assertEquals(tab.getTitle(), ((TextView) tabs.getChildAt(i).findViewById(R.id.tv_main_tab_title)).getText().toString());
            assertTrue(shown.getView() != null);
        }
        // Child 4 is the last tab; its page shows alice's address.
        click(tabs.getChildAt(4));
        assertEquals(ALICE, ((TextView) main.findViewById(R.id.tv_account_email)).getText().toString());
    }

    @Test
    public void diskTab_theUploadsFileChooser_listsTheStoragesFiles() throws Exception {
        // The file is written at the root of external storage before sign-in, so the file picker
        // lists it when it opens.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "plan.txt"), "the plan", "UTF-8");
        MainActivity main = signedIn();
        // The disk tab's position comes from its tag's index in the tab order.
        click(((ViewGroup) main.findViewById(R.id.layout_main_tabs)).getChildAt("amdcs".indexOf(MainTab.DiskTAG)));
        click(main.findViewById(R.id.tv_disk_home_transfer));
        click(reach(DownloadandUploadActivity.class).findViewById(R.id.tv_upload_choose));
        ListView files = (ListView) reach(FilePickerActivity.class).findViewById(R.id.listview_file);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(((FileListItem) files.getAdapter().getItem(i)).getFilename());
        }
        // The message lists the names that were found, so a failure shows them.
        assertTrue(names.toString(), names.contains("plan.txt"));
    }

    @Test
    public void emptyInbox_showsTheHint_whoseLinkOpensTheNoMailGuide() throws Exception {
        final MainActivity main = mailTab(signedIn());
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_mail_list);
        // All three conditions are needed: a finished first refresh, no refresh in progress and
        // the hint shown. Otherwise the hint could be checked before the first refresh ends.
        await("the hint after the refresh", () -> MailManager.getInstance(mApp).getCurrentFolder().getLastRrefreshTime() > 0
                && !swipe.isRefreshing() && main.findViewById(R.id.no_data_hint_rl).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.goto_no_mail_setting_tv));
        // getNextStartedActivity removes the intent it returns from the queue of started
        // activities.
        assertEquals(NoMailGuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Selects the mail tab by its tag's index in the tab order and returns the same activity, so
     * calls can be chained.
     */
    static MainActivity mailTab(MainActivity main) {
        click(((ViewGroup) main.findViewById(R.id.layout_main_tabs)).getChildAt("amdcs".indexOf(MainTab.MailTAG)));
        return main;
    }

    /** The subjects of the mail list's rows on screen. */
    static List<String> subjects(Activity activity) {
        List<String> subjects = new ArrayList<>();
        RecyclerView list = layout(activity).findViewById(R.id.recycler_mail_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.text_mail_item_subject);
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        return subjects;
    }

    private static String preview(Activity activity, String subject) {
        return ((TextView) row(activity, subject).findViewById(R.id.text_mail_item_preview)).getText().toString();
    }

    /**
     * Finds the on-screen row whose subject matches exactly, or throws AssertionError naming the
     * subject, so a caller fails with it.
     */
    static View row(Activity activity, String subject) {
        RecyclerView list = layout(activity).findViewById(R.id.recycler_mail_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text_mail_item_subject);
            if (text != null && subject.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + subject);
    }

    /**
     * The mail list's first laid-out child.
     */
    static View headerView(Activity activity) {
        return ((RecyclerView) layout(activity).findViewById(R.id.recycler_mail_list)).getChildAt(0);
    }

    /** The unread count that the folder's row shows ("" when none), null without the row. */
    static String folderRow(Activity activity, RecyclerView folders, String name) {
        View row = folderRowView(activity, folders, name);
        TextView unread = row == null ? null : (TextView) row.findViewById(R.id.folder_list_item_unread);
        return unread == null ? null : unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "";
    }

    static View folderRowView(Activity activity, RecyclerView folders, String name) {
        // Called only for its layout; the returned view is not used. The method then returns null
        // when no laid-out row has that name.
        layout(activity);
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView text = (TextView) folders.getChildAt(i).findViewById(R.id.folder_list_item_name);
            if (text != null && name.equals(text.getText().toString())) {
                return folders.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Measures and lays out the window at exactly 480 x 800 pixels and returns the decor view for
     * findViewById. Unlike SettingsTest's measure, it does not idle the main looper afterwards.
     */
    static View layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return decor;
    }
}
