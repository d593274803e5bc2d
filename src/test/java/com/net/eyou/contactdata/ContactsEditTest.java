/*
 * Drives the local contact editor, the personal and same-domain contact lists, and the cloud
 * address-book screens through Robolectric, then checks each result in ContactManager or in the
 * rendered views. Each test catches the intent the app itself fires with started() and replays it
 * into the real activity. It then polls with await until the asynchronous save, load or delete has
 * landed. Local results are read with contact(), list rows by walking the ListView adapter in
 * listed(), and cloud rows by searching the laid-out view tree with text(). The cloud tests need a
 * book named "contacts" on the server, reached through openCloud and openBook.
 */
package com.net.eyou.contactdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactActivity;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactFragment;
import com.net.eyou.contactdata.cloudcontact.ui.CreateAndEditUserActivity;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.activity.CreateOrEditContactActivity;
import com.net.eyou.contactdata.ui.fragment.PersonalContactFragment;
import com.net.eyou.contactdata.ui.fragment.SameDomainContactFragment;

import java.lang.reflect.Field;

import net.cynefen.ares.framework.contact.BaseContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Local contacts (add, edit, delete, the lists) and cloud contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsEditTest extends ContactsTestBase {

    /**
     * ZED's domain differs from alice's, which is what lets the same-domain list check below leave
     * it out while keeping CAROL.
     */
    private static final String DAVE = "dave@other.example";
    private static final String ZED = "zed@other.example";

    @Test
    public void localContact_isAddedEditedAndDeleted_butNotWithoutAnAddress() throws Exception {
        // A bare host activity exists only so actionCreateContact has something to start from; the
        // intent it fires is then replayed into a real CreateOrEditContactActivity.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CreateOrEditContactActivity.actionCreateContact(host);
        final CreateOrEditContactActivity create = start(CreateOrEditContactActivity.class, started(CreateOrEditContactActivity.class));
        ((EditText) create.findViewById(R.id.edittext_set_name)).setText("Dave");
        EditText email = create.findViewById(R.id.edittext_set_email);
        // The first save has a name but no email, so the form must flag the email field with
        // must_set_email and stay open.
        create.findViewById(R.id.action_tv).performClick();
        assertEquals(create.getString(R.string.must_set_email), String.valueOf(email.getError()));
        assertFalse(create.isFinishing());
        email.setText(DAVE);
        create.findViewById(R.id.action_tv).performClick();
        // Saving completes off the test's call, so the test waits until the editor finishes and
        // ContactManager can return the new contact.
        await("the new contact", () -> create.isFinishing() && contact(DAVE) != null);

        // Edited from its details page.
        ContactInfoActivity details = start(ContactInfoActivity.class,
                new Intent(mContext, ContactInfoActivity.class).putExtra("contact_email", DAVE));
        // textView_sure on the details page starts the editor, and started() fails unless the next
        // started activity is CreateOrEditContactActivity.
        details.findViewById(R.id.textView_sure).performClick();
        final CreateOrEditContactActivity edit = start(CreateOrEditContactActivity.class, started(CreateOrEditContactActivity.class));
        ((EditText) edit.findViewById(R.id.edittext_set_name)).setText("Dave Smith");
        ((EditText) edit.findViewById(R.id.edittext_set_company)).setText("Other Ltd.");
        edit.findViewById(R.id.action_tv).performClick();
        // Waiting on the company in remarkInfo as well as on finishing ensures the stored record
        // has been rewritten before getShowName is read.
        await("the edit", () -> edit.isFinishing() && "Other Ltd.".equals(contact(DAVE).remarkInfo.getCompany()));
        assertEquals("Dave Smith", contact(DAVE).getShowName());

        // Opens the editor straight in MODIFY mode for DAVE, with the extras under the keys
        // spelled exactly as here, including "operatgion_mode".
        final CreateOrEditContactActivity delete = start(CreateOrEditContactActivity.class,
                new Intent(mContext, CreateOrEditContactActivity.class)
                        .putExtra("operatgion_mode", CreateOrEditContactActivity.OperationMode.MODIFY)
                        .putExtra("contact_email", DAVE));
        delete.findViewById(R.id.button_delete_contact).performClick();
        // Deleting asks for confirmation, and the positive button of the latest AlertDialog gives
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the deletion", () -> delete.isFinishing() && contact(DAVE) == null);
    }

    @Test
    public void personalAndSameDomainLists_showTheLocalContacts_andRefreshFromTheServer() throws Exception {
        // Both contacts are seeded through BaseContactManager under alice, then awaited until
        // ContactManager returns each of them.
        BaseContactManager.getInstance().addContactIfNotExist(CAROL, "Carol", ALICE);
        BaseContactManager.getInstance().addContactIfNotExist(ZED, "Zed", ALICE);
        await("the contacts", () -> contact(CAROL) != null && contact(ZED) != null);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // show() puts the fragment in the host's content area with WorkMode.Show and hands back
        // its contact ListView.
        final ListView personal = show(host, new PersonalContactFragment(), PersonalContactFragment.WorkMode.Show);
        await("the personal contacts", () -> listed(personal, CAROL) != null && listed(personal, ZED) != null);
        // Pulled down: the listed contacts' directory profiles come from /user/contacts.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(host.findViewById(R.id.swiperefreshlayout))).onRefresh();
        // The department is known only after the refresh, so seeing "Management" proves the
        // refreshed profile reached the adapter's items.
        await("carol's department", () -> "Management".equals(listed(personal, CAROL).contactInfo.getDepartment()));

        final ListView sameDomain = show(host, new SameDomainContactFragment(), SameDomainContactFragment.WorkMode.Show);
        await("the same-domain contacts", () -> listed(sameDomain, CAROL) != null);
        // The same-domain list must list CAROL, who shares alice's domain, and omit ZED, who does
        // not.
        assertNull(listed(sameDomain, ZED));
    }

    /**
     * Scans the adapter in order and returns the first wrapper whose email matches, so callers can
     * read its fields; null means not listed yet, which await treats as not done.
     */
    private static ContactInfoWrapper listed(ListView list, String email) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContactInfoWrapper contact = (ContactInfoWrapper) list.getAdapter().getItem(i);
            if (email.equals(contact.getEmail())) {
                return contact;
            }
        }
        return null;
    }

    @Test
    public void cloudContacts_listTheAddressBooks_andAddAFolder() throws Exception {
        final CloudContactActivity cloud = openCloud();
        // At the address-book level, cloudlist_add opens an input dialog, and the name typed there
        // becomes a new folder.
        cloud.findViewById(R.id.cloudlist_add).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.input_dialog_edit).setText("Work");
        ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_confirm).performClick();
        // The test waits for the progress dialog to close as well as for the row, so the list has
        // been reloaded after the create request.
        await("the new folder", () -> !progress(cloud) && text(cloud, "Work") != null);
        // The existing "contacts" book must still be listed beside the new folder.
        assertNotNull(text(cloud, "contacts"));
    }

    @Test
    public void cloudContact_isAddedEditedAndDeleted() throws Exception {
        final CloudContactActivity cloud = openCloud();
        // The add is done inside the "contacts" book, so the new card is created there.
        openBook(cloud);
        cloud.findViewById(R.id.cloudlist_add).performClick();
        final CreateAndEditUserActivity create = start(CreateAndEditUserActivity.class, started(CreateAndEditUserActivity.class));
        ((EditText) create.findViewById(R.id.edittext_set_name)).setText("Dave");
        ((EditText) create.findViewById(R.id.edittext_set_email)).setText(DAVE);
        create.findViewById(R.id.create_action_tv).performClick();
        // Only finishing is awaited here; the card itself is checked by reopening the book and
        // finding its row.
        await("the new card", () -> create.isFinishing());

        // Read back from the server, then edited from its details page.
        openBook(cloud);
        // Tapping the card's email row starts ContactInfoActivity, which started() then picks up.
        tap(cloud, DAVE);
        ContactInfoActivity details = start(ContactInfoActivity.class, started(ContactInfoActivity.class));
        details.findViewById(R.id.textView_sure).performClick();
        final CreateAndEditUserActivity edit = start(CreateAndEditUserActivity.class, started(CreateAndEditUserActivity.class));
        ((EditText) edit.findViewById(R.id.edittext_set_name)).setText("David: Sales");
        edit.findViewById(R.id.create_action_tv).performClick();
        await("the edit", () -> edit.isFinishing());
        // Reopening the book re-reads the cards, so the new name must be shown and the old "Dave"
        // row must be gone.
        openBook(cloud);
        assertNotNull(text(cloud, "David: Sales"));
        assertNull(text(cloud, "Dave"));

        // The returned view is ignored: the call only lays the screen out so the RecyclerView has
        // bound children before getChildAt(0), which assumes DAVE's card is the first row.
        text(cloud, DAVE);
        cloud.<android.support.v7.widget.RecyclerView>findViewById(R.id.cloud_group_list).getChildAt(0)
                .findViewById(R.id.tv_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the row disappears, the book is reloaded to confirm the card is gone on the server
        // too, not just from the adapter.
        await("the deletion", () -> text(cloud, DAVE) == null);
        openBook(cloud);
        assertNull(text(cloud, DAVE));
    }

    /**
     * Looks up the local contact for mAccount; null means no such contact is stored.
     */
    private ContactInfoWrapper contact(String email) {
        return ContactManager.getInstance().getContact(email, mAccount);
    }

    /**
     * The mode goes under "work_mode", and commitNow attaches the fragment at once, so getView()
     * already has its view tree on return.
     */
    private static ListView show(AppCompatActivity host, Fragment list, java.io.Serializable mode) {
        Bundle args = new Bundle();
        args.putSerializable("work_mode", mode);
        list.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, list).commitNow();
        return list.getView().findViewById(R.id.listview_contact);
    }

    /** The personal row of the contacts tab opens the cloud contacts, at the address books. */
    private CloudContactActivity openCloud() throws Exception {
        // Uses the same bare-host trick: the intent fired by actionShow is captured and replayed.
        CloudContactActivity.actionShow(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        final CloudContactActivity cloud = start(CloudContactActivity.class, started(CloudContactActivity.class));
        // The book list loads asynchronously, so the test waits both for the progress dialog to
        // close and for "contacts" to show.
        await("the books", () -> !progress(cloud) && text(cloud, "contacts") != null);
        return cloud;
    }

    /** Back to the address books by the breadcrumbs, then into "contacts". */
    private static void openBook(final CloudContactActivity cloud) throws Exception {
        // If "contacts" is not visible, the screen is inside a book, so the breadcrumb labelled
        // "首页" is tapped to go back up before entering.
        if (text(cloud, "contacts") == null) {
            tap(cloud, "首页");
            await("the books", () -> !progress(cloud) && text(cloud, "contacts") != null);
        }
        tap(cloud, "contacts");
        // After the cards load, the screen is laid out again so the freshly bound rows are
        // measured before callers search them.
        await("the cards", () -> !progress(cloud));
        layout(cloud);
    }

    /**
     * The fragment is found by its container id cloudlist_fl, and its progress dialog being shown
     * means a request is still in flight.
     */
    private static boolean progress(CloudContactActivity cloud) {
        return ((CloudContactFragment) cloud.getSupportFragmentManager().findFragmentById(R.id.cloudlist_fl))
                .mMaterialProgressDialog.isShowing();
    }
}
