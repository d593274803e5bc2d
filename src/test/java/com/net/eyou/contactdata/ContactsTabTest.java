/*
 * Drives the contacts screens of a signed-in account through Robolectric, against servers that
 * Launcher.servers starts once for the class. Each test signs in with SettingsScreens.mainWindow,
 * and tearDown signs out after it. Lists on these screens fill in asynchronously, so each tap on
 * list text is preceded by a Launcher.await for that text. The edit test and the invitation test
 * check their outcome on the servers, not on the screens.
 */
package com.net.eyou.contactdata;

import static com.net.eyou.contactdata.ContactsTestBase.tap;
import static com.net.eyou.contactdata.ContactsTestBase.text;
import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.deliver;
import static net.cynefen.ares.mail.StandInMail.latestToast;
import static net.cynefen.ares.mail.StandInMail.message;
import static net.cynefen.ares.mail.StandInMail.serverMessage;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.Launcher.reach;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.cloudcontact.network.ProtocolWebDAV;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactActivity;
import com.net.eyou.contactdata.cloudcontact.ui.CreateAndEditUserActivity;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.fragment.SameDomainContactFragment;
import com.zhy.http.okhttp.OkHttpUtils;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ui.Launcher;
import net.cynefen.ui.SettingsScreens;
import net.cynefen.ui.activity.MainActivity;
import net.cynefen.ui.activity.MainTab;

import okhttp3.Dispatcher;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The contacts screens of alice, signed in from the launcher (the other contacts tests sign her in
 * by hand): a cloud card edited from the contacts tab, the tab left before its list comes, a
 * colleague invited to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    /**
     * Address that sends the mail in the invitation test; the invitation is then looked for in
     * this address's INBOX on the mail server.
     */
    private static final String DAVE = "dave@mail.example";

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    @After
    public void tearDown() throws Exception {
        // Signs out after every test, so no session carries into the next test's mainWindow call.
        SettingsScreens.signOut();
    }

    @Test
    public void cloudCard_editedFromTheContactsTab_keepsItsPhone() throws Exception {
        // The main window after signing in with the address and password; every test in this class
        // starts here rather than at a contacts screen.
        final MainActivity main = SettingsScreens.mainWindow(ALICE, "alice-pass");
        Account alice = AccountManager.getInstance(main).getDefaultAccount();
        // The card's URL in the address's CardDAV contacts book, named zed; the seeding below and
        // the read-back at the end both use this same URL.
        String card = Launcher.servers().httpBaseUrl() + "/carddav/" + ALICE + "/contacts/zed";
        // Puts the card on the server before the tab opens, with a cell phone that the edit never
        // touches, so the final check shows that saving kept a field it did not edit.
        ProtocolWebDAV.getInstance().adduser(alice, card, "BEGIN:VCARD\nVERSION:3.0\nFN:Zed\n"
                + "EMAIL;TYPE=PREF:zed@other.example\nTEL;TYPE=CELL:555 0100\nUID:zed\nEND:VCARD");
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_main_tabs);
        // The contact tab's child is taken at the position of MainTab.ContactTAG within that
        // string.
        SettingsScreens.click(tabs.getChildAt("amdcs".indexOf(MainTab.ContactTAG)));
        final String personal = main.getString(R.string.mc_contact_personal);
        // The row appears only once the tab has loaded, and tapping earlier would find no view;
        // the same holds for each await-then-tap pair below.
        await("the personal row", () -> text(main, personal) != null);
        tap(main, personal);
        // reach returns the started activity of that class; its books are fetched after it opens,
        // hence the next wait.
        final CloudContactActivity cloud = reach(CloudContactActivity.class);
        await("the books", () -> text(cloud, "contacts") != null);
        tap(cloud, "contacts");
        await("the cards", () -> text(cloud, "zed@other.example") != null);
        tap(cloud, "zed@other.example");
        // The info screen's confirm view opens the card's edit screen.
        SettingsScreens.click(reach(ContactInfoActivity.class).findViewById(R.id.textView_sure));
        final CreateAndEditUserActivity edit = reach(CreateAndEditUserActivity.class);
        ((EditText) edit.findViewById(R.id.edittext_set_name)).setText("Zed Zimmer");
        // Only the name field was changed; the create action view saves the edit.
        edit.findViewById(R.id.create_action_tv).performClick();
        // The edit screen finishing is taken as the save being done, and the card is read from the
        // server only after that.
        await("the edit saved", edit::isFinishing);
        // Reads the card back over WebDAV; it must have the new FN and still the original TEL
        // line.
        String saved = IOUtils.toString(ProtocolWebDAV.getInstance().getData(alice, card), "UTF-8");
        assertTrue(saved, saved.contains("FN:Zed Zimmer") && saved.contains("TEL;TYPE=CELL:555 0100"));
    }

    @Test
    public void contactsTab_leftBeforeItsListComes_dropsTheLateReply() throws Exception {
        MainActivity main = SettingsScreens.mainWindow(ALICE, "alice-pass");
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.layout_main_tabs);
        // the tap sends for the list; back closes the window, which Android then destroys, before
        // the main looper has run again, so the reply comes after
        tabs.getChildAt("amdcs".indexOf(MainTab.ContactTAG)).performClick();
        // Back comes straight after the tap, with no looper run in between, so the list request is
        // still in flight.
        main.onBackPressed();
        // Checks the premise: the window must already be finishing before its lifecycle is run to
        // destroy.
        assertTrue(main.isFinishing());
        // Runs pause, stop and destroy while the list request is still outstanding.
        SettingsScreens.controller(main).pause().stop().destroy();
        // The OkHttp dispatcher shared through OkHttpUtils; its running-call count shows whether
        // the list request is still out.
        final Dispatcher calls = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // No running call means the late reply has come back.
        await("the list's reply", () -> calls.runningCallsCount() == 0);
        // Runs whatever the reply posted to the main looper against the destroyed screen; the test
        // passes if that throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sameDomainContact_isInvitedToTheChat_byMail() throws Exception {
        // Delivered before sign-in, so the mail is already in the INBOX when it first loads.
        deliver(ALICE, message(DAVE, ALICE, "Hello", "Hi Alice", null, null));
        MainActivity main = SettingsScreens.mainWindow(ALICE, "alice-pass");
        final Account alice = AccountManager.getInstance(main).getDefaultAccount();
        // dave, who wrote to her, is a contact once her INBOX has loaded
        await("dave a contact", () -> ContactManager.getInstance().getContact(DAVE, alice) != null);
        // the list that no screen of the app shows, as a tab would show it
        SameDomainContactFragment list = new SameDomainContactFragment();
        Bundle args = new Bundle();
        // The work mode is passed as a serializable argument; Show is the mode tested here.
        args.putSerializable(SameDomainContactFragment.BUNDLE_KEY_WORK_MODE, SameDomainContactFragment.WorkMode.Show);
        list.setArguments(args);
        // Hosts the fragment in an activity of its own, because no screen of the app contains it.
        final FragmentActivity host = SettingsScreens.host(list);
        final String invite = main.getString(R.string.invite_to_use);
        // Both the address and the invite label must be on screen, so the row exists with its
        // invite action before the tap.
        await("dave's row", () -> text(host, DAVE) != null && text(host, invite) != null);
        tap(host, invite);
        // The toast with the invite_sent text marks the send as done.
        await("the invitation sent", () -> main.getString(R.string.invite_sent).equals(latestToast()));
        // The invitation must be in the recipient's INBOX on the mail server under that subject,
        // not only reported as sent.
        assertTrue(serverMessage(DAVE, "INBOX", "Invitation from Alice Example") != null);
    }
}
