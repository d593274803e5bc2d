/*
 * Checks a contact's mails page. Mails from and to Bob, and one from Carol, are synced from the
 * mail server into the local cache. Page 1 of ContactInfoFragmentAdapter for Bob is then shown in
 * a bare activity. The page must list both of Bob's mails, whichever way they went, and none of
 * Carol's.
 */
package net.cynefen.ares.mail.ui.fragment;

import static net.cynefen.ares.mail.StandInMail.*;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.net.eyou.contactdata.adapter.ContactInfoFragmentAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A contact's mails page as the contact's info screen pages it, on mails synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactMailsFragmentTest {

    @Test
    public void listsTheMailsExchangedWithTheContact() throws Exception {
        MailAccount account = signIn(RuntimeEnvironment.getApplication(), ALICE, "alice-pass");
        deliver(ALICE, message(BOB, ALICE, "From bob", "hello alice", null, null));
        deliver(ALICE, message(CAROL, ALICE, "From carol", "hello", null, null));
        // Stored straight into Alice's Sent folder, as a mail she sent to Bob.
        imap().getFolder(user(ALICE), "Sent").store(message(ALICE, BOB, "To bob", "hello bob", null, null));
        // Both folders are loaded so that the cache holds received mails as well as sent ones.
        loadMails(account, folder(account, MailFolder.Type.INBOX), 20);
        loadMails(account, folder(account, MailFolder.Type.SENT), 20);

        FragmentActivity contactInfo = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = new ContactInfoFragmentAdapter(contactInfo.getSupportFragmentManager(), BOB, null).getItem(1);
        // commitNow adds the page at once, so its view exists on the next line.
        contactInfo.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.contact_mail_rv);
        // The cache may hold mails of earlier tests; none is carol's.
        await("bob's mails", () -> subjects(list).containsAll(Arrays.asList("From bob", "To bob")));
        assertFalse(subjects(list).contains("From carol"));
    }

    /**
     * Lays the list out at 1000 by 5000 pixels so its rows are bound, then collects the subject of
     * every row laid out; rows below that height are not counted.
     */
    private static Set<String> subjects(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        Set<String> subjects = new HashSet<>();

        for (int i = 0; i < list.getChildCount(); i++) {
            subjects.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_mail_subject_tv)).getText().toString());
        }
        return subjects;
    }
}
