/*
 * Drives MailComposeActivity through a new mail, a reply, reply-all, a forward, a draft and a
 * failed send. Each test clicks the send control and then polls the GreenMail store until the
 * recipients' INBOX holds the message. setUp signs ALICE in, so every test sends as that user,
 * with INBOX current and empty mailboxes. Screens start as their callers start them: actionStart
 * from a plain caller, or a button on MailDetailActivity, with started building the screen from
 * the recorded intent. The assertions read the raw MIME on the server, so they check text and
 * attachment parts as they arrived.
 */
package net.cynefen.ares.mail.ui.activity;

import static net.cynefen.ares.mail.StandInMail.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;

import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The compose screen as its callers start it, sending through the stand-in mail server. */
@RunWith(RobolectricTestRunner.class)
public class MailComposeActivityTest {

    private Context mContext;
    /**
     * Set anew in setUp for each test; it is the instance signIn created for this test's
     * Application.
     */
    private MailManager mManager;
    private MailAccount mAccount;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own Application, which signIn hands to a fresh MailManager.
        mContext = RuntimeEnvironment.getApplication();
        mAccount = signIn(mContext, ALICE, "alice-pass");
        mManager = MailManager.getInstance(mContext);
    }

    @Test
    public void newMail_toTwoRecipientsWithAnAttachment_reachesBothInboxes() throws Exception {
        // The file sits in the app's cache directory so the picker's answer can point at it with a
        // file Uri.
        File plan = new File(mContext.getCacheDir(), "plan.txt");
        FileUtils.writeStringToFile(plan, "step one\n", "UTF-8");
        MailComposeActivity compose = newCompose();

        // Two addresses in one field, separated by a comma; both must get the mail.
        text(compose, R.id.compose_to_et, BOB + ", " + CAROL);
        text(compose, R.id.compose_subject_et, "Plan");
        text(compose, R.id.compose_content_et, "The plan is attached.");
        // Adding an attachment starts a picker for a result; no picker runs under Robolectric, so
        // the test answers the request itself.
        compose.findViewById(R.id.compose_add_attachment_tv).performClick();
        Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
        // RESULT_OK with the file Uri as data, as a file picker would answer; receiveResult
        // matches it to the request by its intent.
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
        // textView_sure is the send control in every test here.
        compose.findViewById(R.id.textView_sure).performClick();

        // Sending runs off the main thread, so each inbox is polled rather than checked once.
        for (String user : new String[] {BOB, CAROL}) {
            await(user + " got it", () -> serverMessage(user, "INBOX", "Plan") != null);
            MimeMessage message = serverMessage(user, "INBOX", "Plan").getMimeMessage();
            assertTrue(GreenMailUtil.getWholeMessage(message).contains("The plan is attached."));
            MimeMultipart parts = (MimeMultipart) message.getContent();
            // Part 0 is the text, part 1 the attachment, which keeps the picked file's name and
            // content.
            assertEquals("plan.txt", parts.getBodyPart(1).getFileName());
            assertEquals("step one\n", IOUtils.toString(parts.getBodyPart(1).getInputStream(), "UTF-8"));
        }
        // A successful send also closes the screen.
        assertTrue(compose.isFinishing());
    }

    @Test
    public void reply_quotesTheMailGoesToItsSenderAndMarksItAnswered() throws Exception {
        // Delivered straight into the server INBOX; openDetail then syncs it into the app.
        deliver(ALICE, message(BOB, ALICE, "Question", "Is it ready?", null, null));
        MailDetailActivity detail = openDetail("Question");

        detail.findViewById(R.id.reply_btn).performClick();
        MailComposeActivity compose = started(detail, MailComposeActivity.class);
        // The subject is set when the screen starts, so it is checked without waiting.
        assertEquals("Re: Question", text(compose, R.id.compose_subject_et));
        // The quoted text arrives later than the subject, so it is awaited.
        await("the quote", () -> text(compose, R.id.compose_quoted_tv).contains("Is it ready?"));
        text(compose, R.id.compose_content_et, "Yes.");
        compose.findViewById(R.id.textView_sure).performClick();

        await("bob got the reply", () -> serverMessage(BOB, "INBOX", "Re: Question") != null);
        String raw = GreenMailUtil.getWholeMessage(serverMessage(BOB, "INBOX", "Re: Question").getMimeMessage());
        // raw doubles as the failure message; the reply must carry both the new text and the
        // quoted original.
        assertTrue(raw, raw.contains("Yes.") && raw.contains("Is it ready?"));
        // Replying also sets ANSWERED on the original message on the server.
        await("answered", () -> serverMessage(ALICE, "INBOX", "Question").isSet(Flags.Flag.ANSWERED));
    }

    @Test
    public void replyAll_goesToTheSenderAndTheOtherRecipients() throws Exception {
        MimeMessage message = message(BOB, ALICE, "Meeting", "Monday?", null, null);
        // A second TO recipient besides ALICE; reply-all must reach it as well as the sender.
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(CAROL));
        deliver(ALICE, message);
        MailDetailActivity detail = openDetail("Meeting");

        detail.findViewById(R.id.reply_all_btn).performClick();
        MailComposeActivity compose = started(detail, MailComposeActivity.class);
        text(compose, R.id.compose_content_et, "Monday suits me.");
        compose.findViewById(R.id.textView_sure).performClick();

        for (String user : new String[] {BOB, CAROL}) {
            await(user + " got the reply", () -> serverMessage(user, "INBOX", "Re: Meeting") != null);
        }
        // The replying user's own address is left out, so nothing lands back in ALICE's INBOX.
        assertEquals(null, serverMessage(ALICE, "INBOX", "Re: Meeting"));
    }

    @Test
    public void forward_withTheAttachments_sendsTheFileAlong() throws Exception {
        deliver(ALICE, message(BOB, ALICE, "Report", "The figures.", "report.txt", "figures 1 2 3".getBytes("UTF-8")));
        MailDetailActivity detail = openDetail("Report");

        // Forward opens a popup window owned by the application; its include_tv entry is the
        // choice this test expects to send the attachment along.
        detail.findViewById(R.id.relay_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.include_tv).performClick();
        MailComposeActivity compose = started(detail, MailComposeActivity.class);
        // Forwards take the prefix Fw: where replies take Re:.
        assertEquals("Fw: Report", text(compose, R.id.compose_subject_et));
        await("the quote", () -> text(compose, R.id.compose_quoted_tv).contains("The figures."));
        // A forward starts with no recipient, so one is typed in.
        text(compose, R.id.compose_to_et, CAROL);
        compose.findViewById(R.id.textView_sure).performClick();

        await("carol got it", () -> serverMessage(CAROL, "INBOX", "Fw: Report") != null);
        MimeMessage forwarded = serverMessage(CAROL, "INBOX", "Fw: Report").getMimeMessage();
        MimeMultipart parts = (MimeMultipart) forwarded.getContent();
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        // The forwarded attachment arrives with the same name and bytes as the one first
        // delivered.
        assertEquals("figures 1 2 3", IOUtils.toString(parts.getBodyPart(1).getInputStream(), "UTF-8"));
        assertTrue(GreenMailUtil.getWholeMessage(forwarded).contains("The figures."));
    }

    @Test
    public void send_refusesNoRecipientAndAMalformedAddress() throws Exception {
        MailComposeActivity compose = newCompose();
        text(compose, R.id.compose_subject_et, "Nobody");
        // Sent with an empty To field; the hint is a toast that may come after posted work, hence
        // the await.
        compose.findViewById(R.id.textView_sure).performClick();
        await("the no-recipient hint", () -> mContext.getString(R.string.compose_no_recipient).equals(latestToast()));

        // No domain after '@', so the address is refused; the format argument puts that address
        // into the expected hint.
        text(compose, R.id.compose_to_et, "bob@");
        compose.findViewById(R.id.textView_sure).performClick();
        await("the malformed-address hint",
                () -> mContext.getString(R.string.compose_invalid_address, "bob@").equals(latestToast()));
        // Neither refused attempt closes the screen.
        assertFalse(compose.isFinishing());
        // Nothing was queued in the outbox either; this three-argument loadMails on the manager
        // returns the list directly.
        assertTrue(mManager.loadMails(mAccount, folder(mAccount, MailFolder.Type.OUTBOX), 20).isEmpty());
    }

    @Test
    public void draft_savedOnLeaving_opensFromTheDraftsAndIsSent() throws Exception {
        MailComposeActivity compose = newCompose();
        text(compose, R.id.compose_to_et, BOB);
        text(compose, R.id.compose_subject_et, "Draft");
        text(compose, R.id.compose_content_et, "Half written.");
        // Leaving with filled-in fields raises a dialog whose positive button keeps the mail as a
        // draft and closes the screen.
        compose.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(compose.isFinishing());

        // openFrom reopens the saved draft from the DRAFT folder, and its content field must come
        // back as typed.
        MailComposeActivity draft = openFrom(MailFolder.Type.DRAFT, "Draft");
        assertEquals("Half written.", text(draft, R.id.compose_content_et));
        text(draft, R.id.compose_content_et, "Now finished.");
        draft.findViewById(R.id.textView_sure).performClick();

        await("bob got it", () -> serverMessage(BOB, "INBOX", "Draft") != null);
        assertTrue(GreenMailUtil.getWholeMessage(serverMessage(BOB, "INBOX", "Draft").getMimeMessage())
                .contains("Now finished."));
        // Once sent, the draft is no longer in the DRAFT folder.
        assertNull(mail(mManager.loadMails(mAccount, folder(mAccount, MailFolder.Type.DRAFT), 20), "Draft"));
    }

    @Test
    public void failedSend_staysInTheOutbox_andGoesAgainWithItsFile() throws Exception {
        File list = new File(mContext.getCacheDir(), "list.txt");
        FileUtils.writeStringToFile(list, "milk\neggs\n", "UTF-8");
        Activity caller = caller();
        // Started with a recipient, subject, body and a file given by its path, rather than
        // through the picker.
        MailComposeActivity.actionStart(caller, -1L, Mail.Type.NORMAL, new String[] {BOB}, null, null, "Shopping",
                "The list.", null, new String[] {list.getPath()}, -1L, null);
        MailComposeActivity compose = started(caller, MailComposeActivity.class);
        // The server password no longer matches the one the app holds, so the send fails.
        user(ALICE).setPassword("changed-on-the-server");
        try {
            compose.findViewById(R.id.textView_sure).performClick();
            await("the failure hint", () -> mContext.getString(R.string.mc_mail_outbox_send_failed).equals(latestToast()));
        } finally {
            // Restored in finally even if the await fails, since the user and servers are shared
            // with every later test.
            user(ALICE).setPassword("alice-pass");
        }

        // After the failure the mail sits in OUTBOX; sending it again from there must still attach
        // the file.
        MailComposeActivity again = openFrom(MailFolder.Type.OUTBOX, "Shopping");
        again.findViewById(R.id.textView_sure).performClick();

        await("bob got it", () -> serverMessage(BOB, "INBOX", "Shopping") != null);
        MimeMultipart parts = (MimeMultipart) serverMessage(BOB, "INBOX", "Shopping").getMimeMessage().getContent();
        assertEquals("list.txt", parts.getBodyPart(1).getFileName());
        assertEquals("milk\neggs\n", IOUtils.toString(parts.getBodyPart(1).getInputStream(), "UTF-8"));
    }

    /** As the mail list of a drafts or outbox folder opens one of its mails. */
    private MailComposeActivity openFrom(MailFolder.Type type, String subject) throws Exception {
        // Taken from the cached folders; onSwitch makes it current as the list would be before a
        // tap.
        MailFolder folder = folder(mAccount, type);
        mManager.onSwitch(mAccount, folder);
        Activity list = caller();
        Mail mail = mail(mManager.loadMails(mAccount, folder, 20), subject);
        // The current mail is set before the screen starts, in the same order the list uses.
        mManager.setCurrentMail(mail);
        MailComposeActivity.actionStart(list, mail);
        return started(list, MailComposeActivity.class);
    }

    /** Syncs the INBOX as the mail list does and opens the mail as a tap on it does. */
    private MailDetailActivity openDetail(String subject) throws Exception {
        Activity list = caller();
        // The current folder is INBOX here, as signIn left it; the sync brings in mails just
        // delivered on the server.
        mManager.setCurrentMail(mail(loadMails(mAccount, mManager.getCurrentFolder(), 20), subject));
        MailDetailActivity.actionMailDetail(list);
        MailDetailActivity detail = started(list, MailDetailActivity.class);
        // Waits for the full download so later steps such as reply and forward act on a loaded
        // mail.
        await("the mail loaded", () -> mManager.getCurrentMail().isDownloaded());
        return detail;
    }

    /** A new mail, as ForwardFragment starts one with no fields filled in. */
    private static MailComposeActivity newCompose() {
        Activity caller = caller();
        // -1L for both ids and null for every field, a blank new mail.
        MailComposeActivity.actionStart(caller, -1L, Mail.Type.NORMAL, null, null, null, null, null, null,
                null, -1L, null);
        return started(caller, MailComposeActivity.class);
    }

    /**
     * Reads a field as a String; the overload below types text into one.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
