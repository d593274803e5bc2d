/*
 * Searches Alice's mails from the search screen on its four result pages: full text, sender,
 * recipient and subject. Two mails are loaded into the local cache before the screen opens. A
 * third is delivered afterwards, so only the server has it, and the subject page's footer must
 * fetch it. awaitResults compares the set of subjects on one page with the expected set until they
 * match.
 */
package net.cynefen.ares.mail.ui.activity;

import static net.cynefen.ares.mail.StandInMail.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.ui.adapter.MailListAdapter;
import net.cynefen.ares.mail.ui.adapter.SearchResultFragmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search screen as the main window opens it, on mails cached and on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MailSearchActivityTest {

    @Test
    public void search_bySubjectSenderRecipientAndFullText_inTheCacheThenOnTheServer() throws Exception {
        MailAccount account = signIn(RuntimeEnvironment.getApplication(), ALICE, "alice-pass");
        deliver(ALICE, message(BOB, ALICE, "Budget plan", "numbers for the third quarter", null, null));
        deliver(ALICE, message(CAROL, ALICE, "Lunch", "noon at the cafe", null, null));
        // Loading the first 20 mails of the current folder puts Budget plan and Lunch in the cache
        // that the pages search first.
        loadMails(account, MailManager.getInstance(null).getCurrentFolder(), 20);
        // Not synced yet: only the server has it.
        deliver(ALICE, message(BOB, ALICE, "Budget late", "after the deadline", null, null));
        Activity main = caller();
        MailSearchActivity.actionMailSearch(main);
        MailSearchActivity search = started(main, MailSearchActivity.class);
        EditText keyword = (EditText) search.findViewById(R.id.edittext_keyword);

        // Page 0, shown first, matches body text, so "quarter" finds only Budget plan.
        keyword.setText("quarter");
        awaitResults(search, 0, "Budget plan");
        // Each tab selects a page, and the keyword is typed after it so that the search runs on
        // that page.
        search.findViewById(R.id.search_by_sender_tv).performClick();
        keyword.setText("carol");
        awaitResults(search, 1, "Lunch");
        search.findViewById(R.id.search_by_receiver_tv).performClick();
        keyword.setText("alice");
        awaitResults(search, 2, "Budget plan", "Lunch");
        search.findViewById(R.id.search_by_subject_tv).performClick();
        keyword.setText("budget");
        // Budget late is not cached, so the local subject search finds only Budget plan.
        awaitResults(search, 3, "Budget plan");

        RecyclerView list = list(search, 3);
        // The last adapter position is the footer whose control asks the server for more results.
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        footer.itemView.findViewById(R.id.searchremote_tv).performClick();
        awaitResults(search, 3, "Budget plan", "Budget late");
    }

    private static RecyclerView list(MailSearchActivity search, int page) {
        ViewPager pager = (ViewPager) search.findViewById(R.id.vp);
        return (RecyclerView) ((SearchResultFragmentAdapter) pager.getAdapter()).getItem(page).getView()
                .findViewById(R.id.recycler_mail_list);
    }

    private static void awaitResults(final MailSearchActivity search, final int page, String... subjects) throws Exception {
        // A set comparison ignores order, but any extra or missing subject keeps the wait going.
        final Set<String> expected = new HashSet<>(Arrays.asList(subjects));
        await("results " + expected, () -> {
            Set<String> found = new HashSet<>();
            RecyclerView list = list(search, page);
            // The list is measured and laid out at a fixed size on each poll, as on a screen,
            // before the adapter's mMailInfos is read.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 5000);
            for (MailListAdapter.MailListItem item : ((MailListAdapter) list.getAdapter()).mMailInfos) {
                found.add(item.mMail.getSubject());
            }
            return found.equals(expected);
        });
    }
}
