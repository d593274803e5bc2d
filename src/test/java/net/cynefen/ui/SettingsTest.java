package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.await;
import static net.cynefen.ares.mail.StandInMail.latestToast;
import static net.cynefen.ares.mail.StandInMail.signIn;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.SettingsScreens.draw;
import static net.cynefen.ui.SettingsScreens.fragment;
import static net.cynefen.ui.SettingsScreens.host;
import static net.cynefen.ui.SettingsScreens.page;
import static net.cynefen.ui.SettingsScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.RandomAccessFile;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.gesture.GesturePasswordManager;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.ui.fragment.MailListFragment;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.GesturePasswordCheckActivity;
import net.cynefen.ui.activity.GesturePasswordSetActivity;
import net.cynefen.ui.fragment.NotifySettingFragment;
import net.cynefen.ui.fragment.SecretProtectedFragment;
import net.cynefen.ui.fragment.SettingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab and the pages that it opens, for alice on the stand-in mail server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, fetched again for each test and used for string resources and
     * the managers' getInstance calls.
     */
    private Application mApp;
    /**
     * Alice's mail account as signIn returns it; the cache test needs it to find her attachment
     * directory.
     */
    private MailAccount mAlice;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The password given here is the one the gesture test later types into the forgot-password
        // dialog, where it is accepted.
        mAlice = signIn(mApp, ALICE, "alice-pass");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, a failing one included.
        SettingsScreens.destroyScreens();
    }

    @Test
    public void home_showsTheAccountAndTheCacheSize_cleansTheCache_andOpensThePages() throws Exception {
        // The file goes into alice's attachment directory, so it counts towards the cache size
        // that the settings tab shows.
        File attachment = new File(MailManager.getInstance(mApp).getAttachmentPath(mAlice), "report.pdf");
        try (RandomAccessFile file = new RandomAccessFile(attachment, "rw")) {
            // Extending the empty file to 2 * 1024 * 1024 = 2,097,152 bytes gives it a size in
            // megabytes without writing any content.
            file.setLength(2 * 1024 * 1024);
        }
        // The settings fragment is hosted as the second fragment, after the mail list.
        final FragmentActivity tabs = host(new MailListFragment(), new SettingFragment());
        assertEquals("alice", ((TextView) tabs.findViewById(R.id.tv_account_nickname)).getText().toString());
        assertEquals(ALICE, ((TextView) tabs.findViewById(R.id.tv_account_email)).getText().toString());
        final TextView cacheSize = (TextView) tabs.findViewById(R.id.tv_cache_size);
        // The size label is polled rather than read at once, because it may be filled in after
        // host returns; with the 2 MiB file it ends in "MB".
        await("the cache size", () -> cacheSize.getText().toString().endsWith("MB"));

        click(tabs.findViewById(R.id.layout_setting_clean_cache));
        // The latest dialog is the confirmation that the clean-cache row just opened; its positive
        // button starts the cleaning.
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // The file is asserted gone right after the click, while the toast and the "0B" label are
        // awaited, because they may come later.
        assertFalse(attachment.exists());
        awaitToast(mApp.getString(R.string.account_clean_cache_success));
        await("the cache emptied", () -> cacheSize.getText().toString().equals("0B"));

        click(tabs.findViewById(R.id.layout_setting_feedback));
        // page(tabs) is the page that the row's click started; the toolbar title shows which row
        // opened it.
        assertEquals(mApp.getString(R.string.setting_feedback), title(page(tabs)));
        click(tabs.findViewById(R.id.layout_setting_manager_file));
        assertEquals(mApp.getString(R.string.setting_manager_file), title(page(tabs)));
    }

    @Test
    public void notifications_chatOffTurnsSoundAndVibrateOff_andEachAccountHasItsOwn() throws Exception {
        AccountManager.getInstance(mApp).getDefaultAccount().setImModule(true);
        FragmentActivity tabs = host(new SettingFragment());
        click(tabs.findViewById(R.id.layout_setting_new_msg_notify));
        DispalyFragmentActivity notify = page(tabs);
        CheckBox chat = (CheckBox) notify.findViewById(R.id.cb_is_new_msg_notify);
        CheckBox sound = (CheckBox) notify.findViewById(R.id.cb_is_new_notify_sound);
        // The box is first brought to the checked state, so the next click always turns chat
        // notification off, whatever the saved preference was.
        if (!chat.isChecked()) {
            click(chat);
        }
        click(chat);
        assertFalse(GlobalPreferences.isChatNotify());
        // With chat off, the sound box must be unchecked and disabled and its preference off; any
        // one of the three being true fails the assertion.
        assertFalse(sound.isChecked() || sound.isEnabled() || GlobalPreferences.isNotifySound());
        // The box is enabled by hand so that the click reaches it. The next assertion shows that
        // checking sound also turns chat notification back on.
        sound.setEnabled(true);
        click(sound);
        assertTrue(chat.isChecked() && GlobalPreferences.isChatNotify() && GlobalPreferences.isNotifySound());

        ListView accounts = (ListView) notify.findViewById(R.id.lv_setting_account_notify);
        // The row is built fresh from the adapter instead of being read from the laid-out list;
        // position 0 is alice's account.
        View row = accounts.getAdapter().getView(0, null, accounts);
        assertEquals(ALICE, ((TextView) row.findViewById(R.id.tv_email)).getText().toString());
        click(row);
        // Robolectric records activities started for a result but does not launch them, so the
        // intent is taken from the shadow and started by hand.
        Intent request = shadowOf(notify).getNextStartedActivityForResult().intent;
        DispalyFragmentActivity account = SettingsScreens.start(DispalyFragmentActivity.class, request);
        click(account.findViewById(R.id.layout_setting_is_account_new_msg_notify));
        // Clicking the account's row turns chat notification off for the default account.
        assertFalse(AccountManager.getInstance(mApp).getDefaultAccount().isChatNotify());
        account.onBackPressed();
        // Pressing back on the account page sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        // The result is not routed back automatically, so it is delivered straight to the
        // fragment, with request code 0 and no data.
        fragment(notify, NotifySettingFragment.class).onActivityResult(0, Activity.RESULT_OK, null);
        // The row is built again so that it shows the text after the result.
        row = accounts.getAdapter().getView(0, null, accounts);
        assertEquals(mApp.getString(R.string.allow_reminder_mail),
                ((TextView) row.findViewById(R.id.tv_account_notify_show)).getText().toString());
    }

    @Test
    public void signatures_perAccount_thenOneGlobalForAll() throws Exception {
        // Opens the signature page through the same route as the other settings page.
        DispalyFragmentActivity signs = openPage(DisplayFragmentEnumPages.SIGN);
        ViewPager pages = (ViewPager) signs.findViewById(R.id.vp_mail_sign);
        // Without a measure and layout the pager and its rows have no laid-out children to read.
        measure(signs);
        LinearLayout rows = (LinearLayout) signs.findViewById(R.id.layout_account_mail_sign);
        ((EditText) rows.getChildAt(0).findViewById(R.id.et_global_mail_sign)).setText("Alice, Finance");
        click(signs.findViewById(R.id.textView_sure));
        assertTrue(signs.isFinishing());
        // Confirming saves the text as the default account's signature and finishes the page, as
        // the previous assertion shows.
        assertEquals("Alice, Finance", MailManager.getInstance(mApp).getAccount(defaultAccount()).getSignature());

        // A new page is opened because the first one finished.
        signs = openPage(DisplayFragmentEnumPages.SIGN);
        pages = (ViewPager) signs.findViewById(R.id.vp_mail_sign);
        measure(signs);
        pages.setCurrentItem(1);
        // Idling the main looper lets the pager settle on page 1, so that its child at index 1
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        EditText global = (EditText) pages.getChildAt(1).findViewById(R.id.et_global_mail_sign);
        global.setText("Sent from Cynefen");
        click(signs.findViewById(R.id.textView_sure));
        assertEquals("Sent from Cynefen", GlobalPreferences.getMailGlobalSign());
        // Saving the global signature also replaces the account's own signature, so "Alice,
        // Finance" is overwritten.
        assertEquals("Sent from Cynefen", MailManager.getInstance(mApp).getAccount(defaultAccount()).getSignature());
    }

    @Test
    public void gesturePassword_setWithTwoMatchingDrawings_checkedInThreeTries_thenClosed() throws Exception {
        DispalyFragmentActivity secret = openPage(DisplayFragmentEnumPages.SECRET);
        click(secret.findViewById(R.id.layout_setting_gusture_pwd));
        GesturePasswordSetActivity set = started(secret, GesturePasswordSetActivity.class);
        // A three-point drawing is refused with a toast formatted with 4.
        draw(set, 0, 1, 2);
        awaitToast(String.format(mApp.getString(R.string.text_resume_load), 4));
        draw(set, 0, 1, 2, 5);
        assertEquals(mApp.getString(R.string.text_draw_again), prompt(set));
        // A second drawing that differs from the first gives the mismatch prompt.
        draw(set, 0, 1, 2, 4);
        assertEquals(mApp.getString(R.string.text_draw_inconformity), prompt(set));
        // After a mismatch the first drawing is still kept, so repeating it completes the setting
        // and finishes the screen.
        draw(set, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        // The points 0, 1, 2, 5 are stored as "1236": each index plus one, in drawing order.
        assertEquals("1236", GlobalPreferences.getGesturePassword());
        // The fragment is resumed by hand so that it rereads the setting after the set screen
        // finished.
        fragment(secret, SecretProtectedFragment.class).onResume();
        assertTrue(((CheckBox) secret.findViewById(R.id.cb_gusture_pwd)).isChecked());
        assertEquals(View.VISIBLE, secret.findViewById(R.id.layout_setting_gesture_password_reset).getVisibility());

        // The lock: three wrong drawings, then the mail password opens it.
        GesturePasswordCheckActivity.actionGesturePasswordCheckActivity(secret, GesturePasswordCheckActivity.ACTION_CHECK_GESTURE_PASSWORD);
        GesturePasswordCheckActivity check = started(secret, GesturePasswordCheckActivity.class);
        draw(check, 0, 3, 6, 7);
        // After the first of the wrong drawings, the prompt is formatted with 2.
        assertEquals(String.format(mApp.getString(R.string.text_wrong_password), 2), prompt(check));
        draw(check, 0, 3, 6, 7);
        draw(check, 0, 3, 6, 7);
        // After the third wrong drawing the check count reads -1, and a forgot-password dialog is
        // the latest dialog.
        assertEquals(-1, GesturePasswordManager.getInstance().getmCheckedGesturePasswordCount());
        MaterialDialog forgot = (MaterialDialog) ShadowDialog.getLatestDialog();
        forgot.getInputEditText().setText("wrong");
        click(forgot.getActionButton(DialogAction.POSITIVE));
        // A wrong mail password only shows a toast and keeps the same dialog usable, so the next
        // lines retry in it.
        awaitToast(mApp.getString(R.string.amend_password_title));
        forgot.getInputEditText().setText("alice-pass");
        click(forgot.getActionButton(DialogAction.POSITIVE));
        assertTrue(check.isFinishing());
        // The right mail password finishes the check and also turns the gesture password off.
        assertFalse(GesturePasswordManager.getInstance().isGesture());

        // Set again, then closed with the right drawing.
        GesturePasswordManager.getInstance().saveGesturePassword("1236");
        // Clicking the checked box while a password is set opens the check screen, which closes
        // the password on a right drawing.
        click(secret.findViewById(R.id.cb_gusture_pwd));
        GesturePasswordCheckActivity close = started(secret, GesturePasswordCheckActivity.class);
        draw(close, 0, 1, 2, 5);
        awaitToast(mApp.getString(R.string.text_close_success));
        assertFalse(GesturePasswordManager.getInstance().isGesture());
    }

    /**
     * Names the two pages that openPage maps to DisplayFragmentEnum values.
     */
    private enum DisplayFragmentEnumPages { SIGN, SECRET }

    /** Signatures and the gesture password are rows of the other settings page, which opens them so. */
    private DispalyFragmentActivity openPage(DisplayFragmentEnumPages which) {
        // An empty tab activity only serves as the context that the page is started from.
        FragmentActivity tabs = host();
        DispalyFragmentActivity.showSimpleBack(tabs, which == DisplayFragmentEnumPages.SIGN
                ? net.cynefen.ui.activity.DisplayFragmentEnum.SETTING_MAIL_SIGN
                : net.cynefen.ui.activity.DisplayFragmentEnum.SETTING_SECRET_PROTECT);
        // The page is picked up from the activity that showSimpleBack started.
        return page(tabs);
    }

    private static void measure(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A fixed 480 x 800 pixel window is enough for the pager and the signature rows to lay out
        // their children.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // Idling runs the work that layout posted to the main looper, such as the pager populating
        // its pages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Account defaultAccount() {
        return AccountManager.getInstance(mApp).getDefaultAccount();
    }

    private static String title(DispalyFragmentActivity page) {
        // The toolbar title is what tells the pages apart in the first test.
        return ((TextView) page.findViewById(R.id.textView_toolbar_title)).getText().toString();
    }

    /** The app's toasts show from an AsyncTask's end. */
    private static void awaitToast(final String text) throws Exception {
        // The latest toast is polled, not read once, because the app shows it only when its
        // AsyncTask ends.
        await("the toast " + text, () -> text.equals(latestToast()));
    }

    private static String prompt(Activity activity) {
        // Both the set and the check screens show their prompts in tv_gesture_prompt.
        return ((TextView) activity.findViewById(R.id.tv_gesture_prompt)).getText().toString();
    }
}
