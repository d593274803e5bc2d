package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.BOB;
import static net.cynefen.ares.mail.StandInMail.deliver;
import static net.cynefen.ares.mail.StandInMail.message;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.Launcher.launch;
import static net.cynefen.ui.Launcher.reach;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.StartTest.folderRowView;
import static net.cynefen.ui.StartTest.headerView;
import static net.cynefen.ui.StartTest.layout;
import static net.cynefen.ui.StartTest.mailTab;
import static net.cynefen.ui.StartTest.row;
import static net.cynefen.ui.StartTest.signedIn;
import static net.cynefen.ui.StartTest.subjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.store.FolderListener;
import com.icegreen.greenmail.store.MailFolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.StandInMail;
import net.cynefen.ares.mail.ui.activity.MailDetailActivity;
import net.cynefen.ares.mail.ui.fragment.MailListFragment;
import net.cynefen.ui.activity.MainActivity;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mail tab of the main window: refresh, more, edit mode, a mail opened. A class of its own: the app's singletons keep the first sign-in of a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTabTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Signing out after every test means the next test's signedIn() starts again from a
        // signed-out app.
        SettingsScreens.signOut();
    }

    @Test
    public void mailList_refreshesLoadsMoreEditsAndOpensAMail() throws Exception {
        // The later wait for a count above the first page holds only if these 22 mails outnumber
        // one page of the list.
        for (int i = 1; i <= 22; i++) {
            deliver(ALICE, message(BOB, ALICE, "Report " + i, "Part " + i, null, null));
        }
        final MainActivity main = mailTab(signedIn());
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_mail_list);
        // The wait needs the refresh to be finished as well, so the item count read next is not
        // taken mid-load.
        await("the first page", () -> subjects(main).contains("Report 22") && !swipe.isRefreshing());
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_mail_list);
        // This count is the baseline that the next-page wait must exceed.
        final int firstPage = list.getAdapter().getItemCount();
        // scrolled to its end, the list asks for more; it shows the local mails, then the server's
        list.smoothScrollToPosition(firstPage - 1);
        await("the next page", () -> layout(main) != null && list.getAdapter().getItemCount() > firstPage
                && !swipe.isRefreshing());

        // A mail delivered after the list has loaded shows up only after the explicit refresh on
        // the fragment's static instance.
        deliver(ALICE, message(BOB, ALICE, "Late news", "Just in", null, null));
        MailListFragment.sInstance.refresh();
        // This returns the list to the top, where the check for the new subject runs.
        list.scrollToPosition(0);
        await("the new mail", () -> subjects(main).contains("Late news") && !swipe.isRefreshing());

        // edit: select all, mark read
        click(headerView(main).findViewById(R.id.edit_tv));
        // Entering edit mode hides the tab bar, and the later wait uses this to tell when edit
        // mode has ended.
        assertEquals(View.GONE, main.findViewById(R.id.layout_main_tabs).getVisibility());
        click(main.findViewById(R.id.layout_toolbar_menu_other));
        // Once the menu item is clicked, its label switches to "unselect all", which shows that
        // every row is now selected.
        assertEquals(mApp.getString(R.string.main_unselect_all),
                ((TextView) main.findViewById(R.id.toolbar_menu_other_text)).getText().toString());
        click(main.findViewById(R.id.mark_readed_tv));
        // The check reads the SEEN flag from the server's copy, not from the UI, so it proves the
        // mark-read reached IMAP.
        await("all read on the server", () -> StandInMail.serverMessage(ALICE, "INBOX", "Late news")
                .getFlags().contains(jakarta.mail.Flags.Flag.SEEN));
        await("the edit bar gone", () -> main.findViewById(R.id.layout_main_tabs).getVisibility() == View.VISIBLE);

        // The row opens through its swipe wrapper, and the mail manager's current mail must then
        // be the one clicked.
        click(row(main, "Late news").findViewById(R.id.swipe_wrapper));
        MailDetailActivity detail = reach(MailDetailActivity.class);
        assertEquals("Late news", MailManager.getInstance(mApp).getCurrentMail().getSubject());
        assertTrue(detail != null);
    }

    @Test
    public void flaggedFilter_withABlindCopyInTheList_showsOnlyFlaggedMails() throws Exception {
        // a blind copy carries no To address
        MimeMessage blind = message(BOB, ALICE, "Quiet note", "For you only", null, null);
        // Setting the To recipients to null removes the To header, and saveChanges brings the
        // message headers up to date before delivery.
        blind.setRecipients(Message.RecipientType.TO, (Address[]) null);
        blind.saveChanges();
        deliver(ALICE, blind);
        final MainActivity main = mailTab(signedIn());
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_mail_list);
        await("the blind copy", () -> subjects(main).contains("Quiet note") && !swipe.isRefreshing());

        click(headerView(main).findViewById(R.id.opt_tv));
        // The options menu opens as a popup window, which Robolectric's shadow exposes as the
        // latest popup so that its flagged item can be clicked.
        click(shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.mail_list_popwin_fav));
        // There is no await here, so the flagged filter must already have removed the unflagged
        // blind copy when the click returns.
        assertFalse(subjects(main).contains("Quiet note"));
    }

    @Test
    public void windowOpenedAgain_asksTheServerForAFolderAsOftenAsBefore() throws Exception {
        // Purging clears mails left by earlier tests, so each folder holds only the single message
        // stored below.
        Launcher.servers().greenMail().purgeEmailFromAllMailboxes();
        MailFolder archive = StandInMail.imap().getFolder(StandInMail.user(ALICE), "Archive");
        MailFolder trash = StandInMail.imap().getFolder(StandInMail.user(ALICE), "Trash");
        archive.store(message(BOB, ALICE, "Old plan", "Kept", null, null));
        trash.store(message(BOB, ALICE, "Dropped plan", "Gone", null, null));
        // The counter is installed before the window opens, and openFolder reports only the
        // selects made while it switched to the folder.
        int first = openFolder(mailTab(signedIn()), "Archive", "Old plan", opensOf(archive));
        // the window closed and opened again from the launcher; another folder, as new to the app
        SettingsScreens.destroyScreens();
        launch();
        // A reopened window should select a folder it has not opened before just as often as the
        // first window did.
        assertEquals(first, openFolder(mailTab(reach(MainActivity.class)), "Trash", "Dropped plan", opensOf(trash)));
    }

    /** Opens the folder from the drawer once the list has loaded; how often the server's folder was opened meanwhile. */
    private static int openFolder(final MainActivity main, final String folder, final String subject, int[] opened) throws Exception {
        // Waiting for the initial load to finish keeps its own folder selects out of the before
        // count.
        await("the list loaded", SettingsScreens::mailWorkDone);
        int before = opened[0];
        click(main.findViewById(R.id.layout_toolbar_menu_folder));
        final RecyclerView folders = (RecyclerView) main.findViewById(R.id.recycler_folder_list);
        await("the folder's row", () -> folderRowView(main, folders, folder) != null);
        click(folderRowView(main, folders, folder));
        await(subject, () -> subjects(main).contains(subject) && SettingsScreens.mailWorkDone());
        return opened[0] - before;
    }

    /** Counts the IMAP sessions that select the server's folder (each adds itself as the folder's listener). */
    private static int[] opensOf(MailFolder folder) throws Exception {
        // A one-element array lets the anonymous list increment the count, because a captured
        // local must be effectively final.
        final int[] opened = new int[1];
        Field listeners = folder.getClass().getDeclaredField("_mailboxListeners");
        listeners.setAccessible(true);
        // The private listener list is swapped, by reflection, for a copy whose add also counts,
        // so the listeners already registered are kept.
        listeners.set(folder, new ArrayList<FolderListener>((List<FolderListener>) listeners.get(folder)) {
            @Override
            public boolean add(FolderListener listener) {
                opened[0]++;
                return super.add(listener);
            }
        });
        return opened;
    }
}
