/*
 * Tests the three pickers a mail compose screen opens through BaseContactManager: the directory
 * picker, the group picker and the cloud picker. Each test fires the picker's intent from a bare
 * compose host and replays it into the real activity with start and started. It then walks to a
 * row, taps the confirm button, and reads the result code and result extras from the Robolectric
 * shadow. The request codes 1, 2 and 3 are passed but never checked.
 */
package com.net.eyou.contactdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.net.eyou.contactdata.cloudcontact.network.ProtocolWebDAV;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactActivity;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactFragment;
import com.net.eyou.contactdata.ui.activity.ChooseContactActivity;
import com.net.eyou.contactdata.ui.activity.GroupedListActivity;

import net.cynefen.ares.framework.contact.BaseContactManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking contacts for a mail: the picker, the group picker and the cloud picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPickTest extends ContactsTestBase {

    /**
     * Rebuilt before each test, so every picker request starts from a fresh host.
     */
    private AppCompatActivity mCompose;

    @Before
    public void openCompose() {
        mCompose = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void picker_returnsTheRecipientsAlreadyThereAndThePickedOne() throws Exception {
        // As mail compose asks, with carol already a recipient.
        BaseContactManager.getInstance().actionPickContact(mCompose, 1, new String[] {CAROL});
        // Carol is passed in as a current recipient, so the picker opens with her already
        // selected.
        ChooseContactActivity picker = start(ChooseContactActivity.class, started(ChooseContactActivity.class));
        openUsersOfMobile(picker);
        // Only bob is tapped here; carol reaches the result through the preselected array.
        tap(picker, BOB);
        picker.findViewById(R.id.sure_tv).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result lists the recipients given on entry first and the newly picked one after:
        // carol, then bob.
        assertArrayEquals(new String[] {CAROL, BOB},
                shadowOf(picker).getResultIntent().getStringArrayExtra("result_selected_contact_email"));
    }

    @Test
    public void groupPicker_returnsThePickedUser() throws Exception {
        BaseContactManager.getInstance().actionPickContactByGroup(mCompose, 2, new String[0], new String[0], true);
        GroupedListActivity picker = start(GroupedListActivity.class, started(GroupedListActivity.class));
        View sure = picker.findViewById(R.id.contactlist_sure_tv);
        // For this request, the confirm button must be visible before anything is picked.
        assertEquals(View.VISIBLE, sure.getVisibility());
        openUsersOfMobile(picker);
        tap(picker, BOB);
        sure.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertArrayEquals(new String[] {BOB},
                shadowOf(picker).getResultIntent().getStringArrayExtra("result_selected_contact_email"));
    }

    @Test
    public void cloudPicker_returnsTheCheckedCard() throws Exception {
        // A book named "Pick" holding one vCard is created on the CardDAV server, so the cloud
        // picker has exactly one known card to show.
        String book = sServers.httpBaseUrl() + "/carddav/" + ALICE + "/Pick";
        ProtocolWebDAV.getInstance().addfile(mAccount, book);
        ProtocolWebDAV.getInstance().adduser(mAccount, book + "/zed", "BEGIN:VCARD\nVERSION:3.0\nFN:Zed\n"
                + "EMAIL;TYPE=PREF:zed@other.example\nUID:zed\nEND:VCARD");
        BaseContactManager.getInstance().actionPickContactByCloud(mCompose, 3, new String[0], new String[0], true);
        final CloudContactActivity picker = start(CloudContactActivity.class, started(CloudContactActivity.class));
        final CloudContactFragment cloud = (CloudContactFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.cloudlist_fl);
        // The books load asynchronously: the test waits for the fragment's progress dialog to
        // close and the "Pick" book to appear.
        await("the books", () -> !cloud.mMaterialProgressDialog.isShowing() && text(picker, "Pick") != null);
        tap(picker, "Pick");
        await("the cards", () -> !cloud.mMaterialProgressDialog.isShowing() && text(picker, "zed@other.example") != null);
        RecyclerView cards = picker.findViewById(R.id.cloud_group_list);
        // getChildAt(0) reaches the zed card because the "Pick" book holds only that card; its
        // checkbox marks it as picked.
        cards.getChildAt(0).findViewById(R.id.cb_user_select).performClick();
        picker.findViewById(R.id.cloudlist_sure_tv).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new String[] {"zed@other.example"}, result.getStringArrayExtra("result_selected_contact_email"));
        // The result carries the names as well as the emails, and the name here is the card's FN
        // value.
        assertArrayEquals(new String[] {"Zed"}, result.getStringArrayExtra("result_selected_contact_name"));
    }
}
