package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.BOB;
import static net.cynefen.ares.mail.StandInMail.deliver;
import static net.cynefen.ares.mail.StandInMail.message;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.StartTest.folderRow;
import static net.cynefen.ui.StartTest.folderRowView;
import static net.cynefen.ui.StartTest.mailTab;
import static net.cynefen.ui.StartTest.signedIn;
import static net.cynefen.ui.StartTest.subjects;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.cynefen.R;
import net.cynefen.ares.mail.StandInMail;
import net.cynefen.ui.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The folder list in the main window's drawer. A class of its own: the app's singletons keep the first sign-in of a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderDrawerTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        // This runs in @BeforeClass because the app builds its clients from the system properties
        // that servers() sets, so those must exist before any activity is built.
        Launcher.servers();
    }

    @Test
    public void folderList_showsUnreadCounts_andSwitchesFolders() throws Exception {
        deliver(ALICE, message(BOB, ALICE, "Inbox mail", "Hi", null, null));
        StandInMail.imap().getFolder(StandInMail.user(ALICE), "Archive").store(message(BOB, ALICE, "Old plan", "Kept", null, null));
        StandInMail.imap().getFolder(StandInMail.user(ALICE), "Archive").store(message(BOB, ALICE, "Older plan", "Kept", null, null));
        final MainActivity main = mailTab(signedIn());
        // The drawer is opened only once the delivered INBOX mail is listed, so the mail tab is
        // past its first load.
        await("the INBOX listed", () -> subjects(main).contains("Inbox mail"));
        click(main.findViewById(R.id.layout_toolbar_menu_folder));
        final RecyclerView folders = (RecyclerView) main.findViewById(R.id.recycler_folder_list);
        // This waits rather than asserts, because the count comes in on the looper. The expected
        // "1" is the single message delivered above.
        await("the INBOX's unread count", () -> "1".equals(folderRow(main, folders, "Inbox")));
        click(folderRowView(main, folders, "Archive"));
        // Both checks are needed: a list that only added Archive's mails to the INBOX ones would
        // still contain "Inbox mail" and fail.
        await("Archive's mails", () -> subjects(main).contains("Old plan") && !subjects(main).contains("Inbox mail"));
        assertEquals("Archive", ((TextView) main.findViewById(R.id.textView_toolbar_title)).getText().toString());
    }
}
