/*
 * Opens MailDetailActivity the way the mail list does: it sets the current mail, starts the
 * screen, and installs a MailViewIndicator over a loaded list. The tests then check both the
 * screen and the flags and folders stored on the GreenMail server. setUp signs ALICE in and keeps
 * the INBOX that signIn made current; each test delivers its own mails and syncs the INBOX before
 * opening one. The body is read from the WebView's last loaded data, and screens the app starts
 * from the application are found by polling, since both appear only after work on other threads.
 */
package net.cynefen.ares.mail.ui.activity;

import static net.cynefen.ares.mail.StandInMail.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import jakarta.mail.Flags;

import java.util.List;

import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mail detail screen as the mail list opens it, on mails of the stand-in mail server. */
@RunWith(RobolectricTestRunner.class)
public class MailDetailActivityTest {

    private Context mContext;
    private MailManager mManager;
    private MailAccount mAccount;
    private MailFolder mInbox;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mAccount = signIn(mContext, ALICE, "alice-pass");
        mManager = MailManager.getInstance(mContext);
        // signIn left INBOX as the current folder, so this is the INBOX.
        mInbox = mManager.getCurrentFolder();
    }

    @Test
    public void actionMailDetail_showsTheMailAndMarksItRead_thenThePreviousAndNextMail() throws Exception {
        deliver(ALICE, message(BOB, ALICE, "First", "one", null, null));
        deliver(ALICE, message(BOB, ALICE, "Second", "two", null, null));
        deliver(ALICE, message(BOB, ALICE, "Third", "three", null, null));
        // With sent dates a minute apart, the list runs newest first: Third, Second, First.
        final List<Mail> list = loadMails(mAccount, mInbox, 20);
        MailDetailActivity detail = open(list, mail(list, "Second"));

        await("the body", () -> body(detail).contains("two"));
        assertEquals("Second", text(detail, R.id.subject_tv));
        assertTrue(((TextView) detail.findViewById(R.id.from_fl).findViewById(R.id.address)).getText().toString()
                .contains("bob"));
        // Opening the mail sets SEEN on the server copy, which takes a moment, hence the await.
        await("seen on the server", () -> serverMessage(ALICE, "INBOX", "Second").isSet(Flags.Flag.SEEN));

        // Previous is the list entry before the current one: from Second at index 1 to Third at
        // index 0.
        detail.findViewById(R.id.pre_mail_btn).performClick();
        await("the previous mail", () -> body(detail).contains("three"));
        assertEquals("Third", text(detail, R.id.subject_tv));
        detail.findViewById(R.id.next_mail_btn).performClick();
        // Two taps forward from Third: index 0 to 1 (Second), then 1 to 2 (First).
        detail.findViewById(R.id.next_mail_btn).performClick();
        await("the next mail", () -> body(detail).contains("one"));
        assertEquals("First", text(detail, R.id.subject_tv));
    }

    @Test
    public void attachmentTap_downloadsTheFileAndOpensItInAViewer() throws Exception {
        byte[] data = "rows and columns".getBytes("UTF-8");
        deliver(ALICE, message(BOB, ALICE, "Sheet", "attached", "sheet.csv", data));
        MailDetailActivity detail = openLoaded("Sheet");

        // The attachment row is added after the mail loads, so it is awaited.
        await("the attachment listed", () -> attachmentRow(detail) != null);
        attachmentRow(detail).performClick();
        // The viewer is started from the application, not from the detail screen, which is why
        // awaitStarted watches the application.
        Intent view = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("sheet.csv", view.getData().getLastPathSegment());
        // The data Uri ends in the file name, and reading it back through the content resolver
        // gives the exact bytes delivered.
        assertArrayEquals(data, IOUtils.toByteArray(mContext.getContentResolver().openInputStream(view.getData())));
    }

    @Test
    public void icsAttachment_opensTheCalendarWithSummaryTimeAndPlace() throws Exception {
        // One event with CRLF line ends, as iCalendar requires; the screen must show its SUMMARY,
        // its LOCATION and the year of its start.
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:1@mail.example\r\n"
                + "DTSTAMP:20270105T090000Z\r\nDTSTART:20270110T090000Z\r\nDTEND:20270110T100000Z\r\n"
                + "SUMMARY:Budget review\r\nLOCATION:Room 4\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        deliver(ALICE, message(BOB, ALICE, "Invitation", "see you", "invite.ics", ics.getBytes("UTF-8")));
        MailDetailActivity detail = openLoaded("Invitation");

        await("the attachment listed", () -> attachmentRow(detail) != null);
        attachmentRow(detail).performClick();
        Intent intent = awaitStarted();
        // The .ics attachment starts CalendarActivity; it is built from that intent so the test
        // can read what it shows.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        assertEquals("Budget review", text(calendar, R.id.textview_summary));
        assertTrue(text(calendar, R.id.textview_location).contains("Room 4"));
        // The start is formatted by the screen, so only the year is matched.
        assertTrue(text(calendar, R.id.textview_start).contains("2027"));
    }

    @Test
    public void flagAndMarkUnread_reachTheServer() throws Exception {
        deliver(ALICE, message(BOB, ALICE, "Important", "keep this", null, null));
        MailDetailActivity detail = openLoaded("Important");
        await("read", () -> serverMessage(ALICE, "INBOX", "Important").isSet(Flags.Flag.SEEN));

        // The flag checkbox sets FLAGGED on the server copy.
        detail.findViewById(R.id.flag_tip_cb).performClick();
        await("flagged", () -> serverMessage(ALICE, "INBOX", "Important").isSet(Flags.Flag.FLAGGED));
        // The menu entry unread_tv clears SEEN again on the server.
        menu(detail, R.id.unread_tv);
        await("unread", () -> !serverMessage(ALICE, "INBOX", "Important").isSet(Flags.Flag.SEEN));
    }

    @Test
    public void moveToAFolderPickedFromTheServerFolders_thenDelete() throws Exception {
        deliver(ALICE, message(BOB, ALICE, "File me", "to the archive", null, null));
        deliver(ALICE, message(BOB, ALICE, "Drop me", "to the trash", null, null));
        MailDetailActivity detail = openLoaded("File me");

        // Move starts SelectFolderActivity for a result, which the test hands back to the detail
        // screen by hand.
        menu(detail, R.id.move_tv);
        SelectFolderActivity select = started(detail, SelectFolderActivity.class);
        ListView folders = (ListView) select.findViewById(R.id.folder_lv);
        // The folder list fills in asynchronously.
        await("the folders", () -> folders.getAdapter().getCount() > 0);
        int archive = -1;
        // Searches by path, which for the folder made in servers() is Archive.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Archive".equals(((MailFolder) folders.getAdapter().getItem(i)).getPath())) {
                archive = i;
            }
        }
        // Position and id both set to the Archive row; no view is passed, and the select screen
        // sets its result from the item.
        folders.performItemClick(null, archive, archive);
        // Robolectric does not pass results between screens, so the detail's pending request is
        // answered with the code and intent the select screen set.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // A move must both put the mail into Archive and take it out of INBOX.
        await("moved", () -> serverMessage(ALICE, "Archive", "File me") != null
                && serverMessage(ALICE, "INBOX", "File me") == null);

        MailDetailActivity other = openLoaded("Drop me");
        // Delete moves the mail to Trash rather than erasing it, and closes the screen.
        menu(other, R.id.delete_tv);
        await("in the trash", () -> serverMessage(ALICE, "Trash", "Drop me") != null
                && serverMessage(ALICE, "INBOX", "Drop me") == null);
        assertTrue(other.isFinishing());
    }

    /** Opens the detail screen's "more" menu and taps the item. */
    private static void menu(MailDetailActivity detail, int item) {
        // The menu is a popup window, which the application's shadow keeps as the latest one.
        detail.findViewById(R.id.more_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
    }

    private MailDetailActivity openLoaded(String subject) throws Exception {
        List<Mail> list = loadMails(mAccount, mInbox, 20);
        MailDetailActivity detail = open(list, mail(list, subject));
        // An empty body means the WebView has not been given any content yet.
        await("the mail shown", () -> !body(detail).isEmpty());
        return detail;
    }

    private static View attachmentRow(MailDetailActivity detail) {
        ViewGroup rows = (ViewGroup) detail.findViewById(R.id.attachment_container);
        // null until the first attachment row is added, so it works as an await condition.
        return rows.getChildCount() == 0 ? null : rows.getChildAt(0);
    }

    /** The next screen the app starts (MailManager starts viewers from the application). */
    private static Intent awaitStarted() throws Exception {
        final Intent[] started = new Intent[1];
        // Assigned inside the lambda so the intent that ended the wait is kept, since
        // getNextStartedActivity consumes it.
        await("a started screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return started[0];
    }

    /** As MailListAdapter opens a mail of its list. */
    private MailDetailActivity open(final List<Mail> mails, Mail mail) {
        Activity list = caller();
        mManager.setCurrentMail(mail);
        MailDetailActivity.actionMailDetail(list);
        // Set after actionMailDetail but before started builds the screen, so the screen has it
        // when created.
        MailDetailActivity.setMailViewIndicator(new MailDetailActivity.MailViewIndicator() {
            @Override
            public Mail getPreMail(Mail curMail) {
                int i = indexOf(mails, curMail);
                // Index 0 has no previous mail, and a mail not in the list (-1) gets null too.
                return i > 0 ? mails.get(i - 1) : null;
            }

            @Override
            public Mail getNextMail(Mail curMail) {
                int i = indexOf(mails, curMail);
                // The last index has no next mail, and -1 gets null.
                return i >= 0 && i < mails.size() - 1 ? mails.get(i + 1) : null;
            }
        });
        return started(list, MailDetailActivity.class);
    }

    private static int indexOf(List<Mail> list, Mail mail) {
        for (int i = 0; i < list.size(); i++) {
            // Matched by id, so a different Mail object for the same mail still counts.
            if (list.get(i).getId() == mail.getId()) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Activity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static String body(MailDetailActivity detail) {
        WebView view = (WebView) detail.findViewById(R.id.mail_content_view);
        // getLastLoadDataWithBaseURL stays null until the screen loads HTML into the WebView;
        // after that its data is the body shown.
        String data = shadowOf(view).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(view).getLastLoadDataWithBaseURL().data;
        return data == null ? "" : data;
    }
}
