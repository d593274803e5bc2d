/*
 * Tests forwarding a chat message through the screen that ChatManager.forwardMessage makes the app
 * start. open() takes that start from the application's queue and builds DispalyFragmentActivity.
 * Each test then picks a target: a recent conversation, the list header, contacts returned by a
 * picker, or mail. Each checks the activity started next, and chat() checks that a
 * ChattingActivity intent carries the forwarded text in its args bundle. The servers start once
 * per class, setUp prepares chat state for each test, and tearDown destroys the screens of both
 * helpers.
 */
package net.cynefen.ui;

import static net.cynefen.ares.chat.ChatStandIns.ALICE;
import static net.cynefen.ares.chat.ChatStandIns.BOB;
import static net.cynefen.ares.chat.ChatStandIns.CAROL;
import static net.cynefen.ares.chat.ChatStandIns.await;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.SettingsScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.cynefen.R;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.chat.ChatStandIns;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.ui.activity.ChattingActivity;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.adapter.ForwardAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Alice forwards a chat message, as a chat's menu hands it to the app, on the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    /**
     * The application whose queue of started activities open() reads.
     */
    private Application mApp;
    /**
     * Rebuilt in setUp for every test. chat() expects its text to come back in the forwarded
     * intent.
     */
    private ChatMessage mMessage;

    @BeforeClass
    public static void startServers() {
        ChatStandIns.startServers();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ChatStandIns.setUp(mApp);
        // toARecentConversation relies on this: its search loop only ends on a conversation whose
        // peer is BOB.
        ChatStandIns.createChatting(BOB);
        mMessage = ChatHelper.createTextSendMessage(BOB, ALICE, "The slides are ready");
    }

    @After
    public void tearDown() {
        SettingsScreens.destroyScreens();
        ChatStandIns.destroyScreens();
    }

    @Test
    public void toARecentConversation() throws Exception {
        DispalyFragmentActivity forward = open();
        final ListView list = (ListView) forward.findViewById(R.id.pinnedSectionListView);
        // More than two rows means the header plus the wrapped adapter's heading row and at least
        // one conversation.
        await(() -> list.getAdapter().getCount() > 2);
        // The header, then the recent conversations after their heading row.
        List<Conversation> recent = ((ForwardAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getForwardConversations();
        // Index 0 of the recent list is the heading row, so the search starts at 1. It throws
        // IndexOutOfBoundsException if BOB never appears.
        int bob = 1;
        while (!BOB.equals(recent.get(bob).getPeerId())) {
            bob++;
        }
        // The ListView's header sits at position 0, so list positions are one past the wrapped
        // list. For example, BOB at recent index 1 is clicked at position 2.
        list.performItemClick(null, bob + 1, bob + 1);
        // Forwarding to a conversation first asks for confirmation; the chat start is only queued
        // after the positive button.
        confirm();
        assertEquals(BOB, chat(shadowOf(forward).getNextStartedActivity()).getString(ChattingActivity.EXTRA_RECEIVER_ID));
    }

    @Test
    public void aTapOnTheHeaderOutsideItsRows_forwardsNothing() throws Exception {
        DispalyFragmentActivity forward = open();
        final ListView list = (ListView) forward.findViewById(R.id.pinnedSectionListView);
        await(() -> list.getAdapter().getCount() > 2);
        // Position 0 is the header view itself, so no dialog opens and the screen stays open.
        list.performItemClick(null, 0, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(forward.isFinishing());
    }

    @Test
    public void toContactsPickedForANewChat() throws Exception {
        DispalyFragmentActivity forward = open();
        click(forward.findViewById(R.id.rl_forword_msg));
        ShadowActivity.IntentForResult pick = shadowOf(forward).getNextStartedActivityForResult();
        // This answers the picker as a contacts screen would, with RESULT_OK and an array holding
        // only CAROL.
        shadowOf(forward).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_selected_contact_email", new String[]{CAROL}));
        // The chat start follows the result on the looper. peek leaves the intent queued for
        // getNextStartedActivity below.
        await(() -> shadowOf(forward).peekNextStartedActivity() != null);
        assertEquals(CAROL, chat(shadowOf(forward).getNextStartedActivity()).getString(ChattingActivity.EXTRA_RECEIVER_ID));
    }

    @Test
    public void byMail() throws Exception {
        DispalyFragmentActivity forward = open();
        click(forward.findViewById(R.id.rl_forword_mail));
        confirm();
        Intent compose = shadowOf(forward).getNextStartedActivity();
        // Only the compose screen's class is checked, not what it carries.
        assertEquals(MailComposeActivity.class.getName(), compose.getComponent().getClassName());
    }

    /**
     * forwardMessage starts the screen from the application, not from an activity, so the intent
     * is taken from the application's shadow.
     */
    private DispalyFragmentActivity open() {
        ChatManager.getInstance().forwardMessage(mMessage);
        return start(DispalyFragmentActivity.class, shadowOf(mApp).getNextStartedActivity());
    }

    private static void confirm() {
        // This fails with a cast or null error if the latest dialog is missing or not a
        // MaterialDialog.
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
    }

    private Bundle chat(Intent intent) {
        // Checks the target screen and the forwarded text, then hands back the args bundle so
        // callers can read the receiver.
        assertEquals(ChattingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("The slides are ready", ((ChatMessage) intent.getBundleExtra(ChattingActivity.BUNDLE_KEY_ARGS)
                .getSerializable("forward_chat_message")).getMessageContent());
        return intent.getBundleExtra(ChattingActivity.BUNDLE_KEY_ARGS);
    }
}
