/*
 * Robolectric tests of the contacts screens against the servers that ContactsTestBase sets up. The
 * tests cover the contacts tab, the organisation tree, directory search and the contact detail
 * pager. They drive these screens through inherited helpers such as start, tap, open, text, await
 * and started. Each test builds its own activities, and started checks for the activity that a
 * click launched and returns its intent.
 */
package com.net.eyou.contactdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactActivity;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.activity.GroupedListActivity;
import com.net.eyou.contactdata.ui.activity.SearchContactActivity;
import com.net.eyou.contactdata.ui.fragment.ContactsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The contacts tab, the organisation tree, the directory search and a contact's pages. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBrowseTest extends ContactsTestBase {

    @Test
    public void contactsTab_listsTheAddressBooksAndTheRecentAndRecommendedContacts() throws Exception {
        // The mail from BOB to ALICE is what makes BOB a recent contact of the account.
        GreenMailUtil.sendTextEmail(ALICE, BOB, "Hello", "Hi Alice", sServers.greenMail().getSmtp().getServerSetup());
        // A bare AppCompatActivity hosts the tab, so the test does not depend on the main window.
        AppCompatActivity main = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final ContactsListFragment tab = new ContactsListFragment();
        // As the main window switches tabs: the tab is shown after being hidden.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).hide(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().show(tab).commitNow();
        final RecyclerView list = tab.getView().findViewById(R.id.liv_contacts);
        // The adapter is set only after the contacts answer arrives, so the test polls for it
        // instead of reading it at once.
        await("the contacts answer", () -> list.getAdapter() != null);

        // Company and personal books, bob as a recent sender and as alice's colleague.
        assertEquals(4, list.getAdapter().getItemCount());
        // The section headers are matched by their literal text.
        assertNotNull(text(main, "最近联系人"));
        assertNotNull(text(main, "常用联系人"));
        // Each tap must start the matching activity, which started checks by class.
        tap(main, mContext.getString(R.string.mc_contact_company));
        started(GroupedListActivity.class);
        tap(main, mContext.getString(R.string.mc_contact_personal));
        started(CloudContactActivity.class);
    }

    @Test
    public void organisationTree_goesDownByDomainAndGroupToTheUsers_andBackByBreadcrumb() throws Exception {
        // The tree opens at its root from a plain intent.
        GroupedListActivity tree = start(GroupedListActivity.class, new Intent(mContext, GroupedListActivity.class));
        openUsersOfMobile(tree);
        assertNotNull(text(tree, ALICE));

        // The breadcrumb entry leads back up, and Management is opened from there; BOB is not in
        // that group, so his name must be absent.
        open(tree, "> Mail Example Ltd.", "Management");
        assertNull(text(tree, BOB));
        // Back down through Engineering to Mobile, where BOB is listed.
        open(tree, "Engineering", "Mobile");
        open(tree, "Mobile", BOB);
        tap(tree, BOB);
        Intent details = started(ContactInfoActivity.class);
        // The detail screen gets the contact through the extras contact_email and contact_name.
        assertEquals(BOB, details.getStringExtra("contact_email"));
        assertEquals("Bob Example", details.getStringExtra("contact_name"));
    }

    @Test
    public void search_findsTheDirectoryUsersThatMatch() throws Exception {
        GroupedListActivity tree = start(GroupedListActivity.class, new Intent(mContext, GroupedListActivity.class));
        // The tree's search button launches SearchContactActivity, which is then built from that
        // launch intent.
        tree.findViewById(R.id.contactlist_search).performClick();
        final SearchContactActivity search = start(SearchContactActivity.class, started(SearchContactActivity.class));
        ((EditText) search.findViewById(R.id.edittext_input)).setText("bob");
        final ListView results = search.findViewById(R.id.listview_contacts);
        // Results count only once the list is visible; the single match for "bob" must be BOB.
        await("the results", () -> results.getVisibility() == View.VISIBLE);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(BOB, ((ContactInfoWrapper) results.getAdapter().getItem(0)).getEmail());
    }

    @Test
    public void search_inTheOwnGroupScope_findsNoOneOutsideIt() throws Exception {
        // The scope picked in the tree's popup: alice's own group (Mobile), where carol isn't.
        mAccount.getItems().get(0).setIs_default(0);
        mAccount.getItems().get(1).setIs_default(1);
        GroupedListActivity tree = start(GroupedListActivity.class, new Intent(mContext, GroupedListActivity.class));
        tree.findViewById(R.id.contactlist_search).performClick();
        final SearchContactActivity search = start(SearchContactActivity.class, started(SearchContactActivity.class));
        ((EditText) search.findViewById(R.id.edittext_input)).setText("carol");
        // A name outside the scope shows the no-result hint, while BOB, inside it, still brings up
        // the list, so the scope filters rather than blocks.
        await("no result", () -> search.findViewById(R.id.no_result_hint).getVisibility() == View.VISIBLE);
        ((EditText) search.findViewById(R.id.edittext_input)).setText("bob");
        await("bob", () -> search.findViewById(R.id.listview_contacts).getVisibility() == View.VISIBLE);
    }

    @Test
    public void contactDetails_showTheDirectoryProfileAndTheMailsPage() throws Exception {
        GroupedListActivity tree = start(GroupedListActivity.class, new Intent(mContext, GroupedListActivity.class));
        openUsersOfMobile(tree);
        tap(tree, BOB);

        final ContactInfoActivity details = start(ContactInfoActivity.class, started(ContactInfoActivity.class));
        ViewPager pages = details.findViewById(R.id.contact_info_pager);
        // Exactly two pages are expected, the profile and the mails page.
        assertEquals(2, pages.getAdapter().getCount());
        // The profile loads asynchronously, so the department is awaited before the other profile
        // text is checked.
        await("bob's department", () -> text(details, "Mobile") != null);
        assertNotNull(text(details, "Tester"));
    }
}
