/*
 * Drives mail recall end to end. A message from Alice is stored in her Sent folder and delivered
 * to the recipients' inboxes, then the Sent list, the detail screen and its "more" popup open the
 * recall screen for it. Each test first signs Alice in and gets a token through requestToken
 * before any recall screen opens. Statuses are read from the recall list's adapter items. A recall
 * is judged on the mail server, where a recalled copy no longer appears in the recipient's inbox.
 */
package net.cynefen.ares.mail.ui.activity;

import static net.cynefen.ares.mail.StandInMail.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.net.eyou.contactdata.util.network.Protocol;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;


import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.http.VmailCallBack;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.model.MailRecall;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recalling a sent mail from its detail screen, against the stand-in mail and recall services. */
@RunWith(RobolectricTestRunner.class)
public class MailRecallActivityTest {

    private static final String DAVE = "dave@mail.example";
    private static final String OUTSIDE = "erin@outside.example";

    @Test
    public void showsEachRecipientsStatus_recallsOneThenAll_aReaderKeepsTheMail() throws Exception {
        MailAccount mailAccount = signIn(RuntimeEnvironment.getApplication(), ALICE, "alice-pass");
        requestToken(AccountManager.getInstance(RuntimeEnvironment.getApplication()).getDefaultAccount());
        MimeMessage sent = message(ALICE, BOB, "Wrong figures", "please ignore", null, null);
        // Carol and Dave join Bob as TO recipients, and the outside address goes on CC, so the
        // screen lists four addresses although only three mailboxes get a copy.
        sent.addRecipients(Message.RecipientType.TO, new InternetAddress[] {new InternetAddress(CAROL), new InternetAddress(DAVE)});
        sent.addRecipient(Message.RecipientType.CC, new InternetAddress(OUTSIDE));
        imap().getFolder(user(ALICE), "Sent").store(sent);
        for (String user : new String[] {BOB, CAROL, DAVE}) {
            deliver(user, sent);
        }
        // Marking Dave's copy seen makes him a reader, so his status differs from Bob's and
        // Carol's and matches that of the outside address, which received nothing.
        serverMessage(DAVE, "INBOX", "Wrong figures").setFlag(Flags.Flag.SEEN, true);
        MailRecallActivity recall = recallFromSent(mailAccount, "Wrong figures");

        ListView recipients = (ListView) recall.findViewById(R.id.lst_mailrecall_to);
        await("the statuses", () -> recipients.getAdapter() != null);
        assertEquals("撤回", status(recipients, BOB));
        assertEquals("撤回", status(recipients, CAROL));
        assertEquals("不支持撤回", status(recipients, DAVE));
        assertEquals("不支持撤回", status(recipients, OUTSIDE));

        // Tapping the status text on Bob's row recalls only his copy; row() builds that row from
        // the adapter, so its listener is the one the list would use.
        row(recipients, BOB).findViewById(R.id.tv_mailrecall_itemstatus).performClick();
        await("bob's copy recalled", () -> "撤回成功".equals(status(recipients, BOB))
                && serverMessage(BOB, "INBOX", "Wrong figures") == null);
        // The screen's button recalls the copies that are still recallable, which here is only
        // Carol's.
        recall.findViewById(R.id.btn_mailrecall).performClick();
        await("carol's copy recalled", () -> "撤回成功".equals(status(recipients, CAROL))
                && serverMessage(CAROL, "INBOX", "Wrong figures") == null);
        // A recipient who has already read the mail keeps it after the recall of all.
        assertNotNull(serverMessage(DAVE, "INBOX", "Wrong figures"));
    }

    @Test
    public void aMailSentFromTheComposeScreen_isRecalledFromTheSentFolder() throws Exception {
        MailAccount mailAccount = signIn(RuntimeEnvironment.getApplication(), ALICE, "alice-pass");
        requestToken(AccountManager.getInstance(RuntimeEnvironment.getApplication()).getDefaultAccount());
        Activity caller = caller();
        // Bob and Carol are the recipients, with the subject and body filled in; the other
        // arguments are left null or -1.
        MailComposeActivity.actionStart(caller, -1L, Mail.Type.NORMAL, new String[] {BOB, CAROL}, null, null,
                "Sent in error", "Please ignore.", null, null, -1L, null);
        // Confirming sends the mail, but it reaches Sent only after leaving the outbox, so the
        // wait is on the loaded Sent list.
        started(caller, MailComposeActivity.class).findViewById(R.id.textView_sure).performClick();
        MailFolder sent = folder(mailAccount, MailFolder.Type.SENT);
        await("moved from the outbox to Sent",
                () -> mail(MailManager.getInstance(null).loadMails(mailAccount, sent, 20), "Sent in error") != null);

        MailRecallActivity recall = recallFromSent(mailAccount, "Sent in error");
        await("the statuses", () -> ((ListView) recall.findViewById(R.id.lst_mailrecall_to)).getAdapter() != null);
        recall.findViewById(R.id.btn_mailrecall).performClick();
        await("recalled", () -> serverMessage(BOB, "INBOX", "Sent in error") == null
                && serverMessage(CAROL, "INBOX", "Sent in error") == null);
    }

    /** As the mail list of the Sent folder opens the mail, then the detail's "more" menu its recall. */
    private static MailRecallActivity recallFromSent(MailAccount mailAccount, String subject) throws Exception {
        MailManager manager = MailManager.getInstance(null);
        MailFolder sentFolder = folder(mailAccount, MailFolder.Type.SENT);
        // Switches MailManager to the Sent folder, as choosing that folder in the mail list does,
        // before the current mail is set.
        manager.onSwitch(mailAccount, sentFolder);
        Activity list = caller();
        // The mail with this subject, among the first 20 loaded, becomes the current mail that
        // MailDetailActivity shows.
        manager.setCurrentMail(mail(loadMails(mailAccount, sentFolder, 20), subject));
        MailDetailActivity.actionMailDetail(list);
        MailDetailActivity detail = started(list, MailDetailActivity.class);
        detail.findViewById(R.id.more_btn).performClick();
        // The "more" menu is a popup window, so its recall item is reached through the latest
        // popup that Robolectric recorded.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.recall_tv).performClick();
        return started(detail, MailRecallActivity.class);
    }

    /** As LoginActivity.getTokenFromServer, on the server the account's server map names. */
    private static void requestToken(final Account account) throws Exception {
        // The account URL and the global EMAIL_BASE_URL both point at the test HTTP server, so the
        // token request and the recall calls go there.
        account.setmServerUrl(servers().httpBaseUrl());
        GlobalConstants.EMAIL_BASE_URL = account.getmServerUrl();
        // LoginActivity takes has_mailrecall from the server's "me" answer.
        account.setMailrecall("1");
        // The answer arrives asynchronously, and errors are ignored, so a failed request shows
        // only as the wait below never being met.
        Protocol.getInstance().requestToken(account, new VmailCallBack() {
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                // The body is parsed as UTF-8 JSON and its "token" field is kept on the account;
                // returning null leaves onResponse nothing to do.
                account.setToken(new JSONObject(new String(response.body().bytes(), "utf-8")).getString("token"));
                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(Object response, int id) {
            }
        });
        await("a token", () -> !Account.token.isEmpty());
    }

    /**
     * Reads the adapter's MailRecall items rather than drawn rows, so the answer does not depend
     * on what is laid out; returns null when the address is not listed.
     */
    private static String status(ListView list, String address) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MailRecall recall = (MailRecall) adapter.getItem(i);
            if (address.equals(recall.getAddress())) {
                return recall.getStatus();
            }
        }
        return null;
    }

    /** The row of the address, as the list builds it. */
    private static android.view.View row(ListView list, String address) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (address.equals(((MailRecall) adapter.getItem(i)).getAddress())) {
                // getView with no recycled view builds a fresh row bound to this item; it is not
                // attached to the list, but the adapter has set its listeners.
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + address);
    }
}
