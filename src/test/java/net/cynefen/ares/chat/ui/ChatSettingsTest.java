/*
 * Drives the single-chat and group settings screens under Robolectric, with messages carried by
 * the servers that ChatStandIns starts. Each test reaches a settings screen the way the app does:
 * it starts ChattingActivity from a bare activity through ChatHelper.actionChatingActivity, clicks
 * the toolbar's right button, and starts whatever intent that click recorded. Delivery, storage
 * and screen updates do not finish within the clicks, so each check is a Callable that
 * ChatStandIns.await polls. The helpers conversation, named and groupOf build these checks over an
 * account's local store or a screen's views. The servers are started once for the class, setUp
 * runs before every test to fill mApp and mController, and tearDown destroys the screens the test
 * opened.
 */
package net.cynefen.ares.chat.ui;

import static net.cynefen.ares.chat.ChatStandIns.ALICE;
import static net.cynefen.ares.chat.ChatStandIns.BOB;
import static net.cynefen.ares.chat.ChatStandIns.CAROL;
import static net.cynefen.ares.chat.ChatStandIns.DAVE;
import static net.cynefen.ares.chat.ChatStandIns.await;
import static net.cynefen.ares.chat.ChatStandIns.heard;
import static net.cynefen.ares.chat.ChatStandIns.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatStandIns;
import net.cynefen.ares.chat.api.IMJsonCreater;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.core.mqtt.TopicHelper;
import net.cynefen.ares.chat.core.mqtt.contants.MqttConstants;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.GroupCmdEnum;
import net.cynefen.ares.chat.ui.activity.ChattingActivity;
import net.cynefen.ares.chat.ui.activity.ChattingMessageSearchActivity;
import net.cynefen.ares.chat.ui.activity.GroupChatSettingActivity;
import net.cynefen.ares.chat.ui.activity.GroupMembersActivity;
import net.cynefen.ares.chat.ui.activity.SingleChatSettingActivity;
import net.cynefen.ui.activity.EdittextActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings of a single chat and of a group, opened from the chat's toolbar as the app opens
 * them, with alice and bob on the stand-in broker.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    /**
     * The Robolectric application, passed to every getChatLocalStore lookup and to the intents
     * built by hand.
     */
    private Application mApp;
    /**
     * The controller returned by ChatStandIns.setUp; tests send messages through it as bob and
     * register callbacks on it.
     */
    private ChatController mController;

    /**
     * The servers run once for the whole class, so every test in it shares them.
     */
    @BeforeClass
    public static void startServers() {
        ChatStandIns.startServers();
    }

    /**
     * Runs before each test, so each test gets the current application and a controller set up for
     * it.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mController = ChatStandIns.setUp(mApp);
    }

    /**
     * Destroys the screens the test opened, through ChatStandIns.
     */
    @After
    public void tearDown() {
        ChatStandIns.destroyScreens();
    }

    /**
     * Bob's message gives alice a conversation with BOB; the test then flips notification and
     * pinning, clears the history, and turns the chat into a group of BOB and CAROL.
     */
    @Test
    public void singleChat_notifyPinClearAndAddPeopleForAGroup() throws Exception {
        ChatMessage hello = ChatHelper.createTextSendMessage(ALICE, BOB, "Hello Alice");
        hello.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // Sent through bob's account, so the message reaches alice's store over the broker instead
        // of being written there directly.
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), hello);
        // With a null Check, this waits only until alice's store holds a conversation keyed by
        // BOB.
        await(conversation(ChatStandIns.alice(), BOB, null));
        ChattingActivity chat = openChat(ChatHelper.creataConversationBean(BOB));
        chat.findViewById(R.id.layout_toolbar_right_summit).performClick();
        // The toolbar click only records an intent; start builds SingleChatSettingActivity from
        // that intent.
        final SingleChatSettingActivity settings = start(SingleChatSettingActivity.class, shadowOf(chat).getNextStartedActivity());

        // The tap must reach the stored conversation, so the wait reads alice's store again until
        // its notification bar alert is off.
        settings.findViewById(R.id.new_message_notify).performClick();
        await(conversation(ChatStandIns.alice(), BOB, new Check() {
            public boolean holds(Conversation conversation) {
                return !conversation.getNotificationBarAlert();
            }
        }));
        // Pinning is checked the same way, through getSticked on the stored conversation.
        settings.findViewById(R.id.set_to_top).performClick();
        await(conversation(ChatStandIns.alice(), BOB, new Check() {
            public boolean holds(Conversation conversation) {
                return conversation.getSticked();
            }
        }));
        // Clearing asks for confirmation first; the dialog's positive button carries it out.
        settings.findViewById(R.id.d_msg_all_clean).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // There is no await here, so the history must already be empty in the store by the time
        // the positive click returns.
        assertTrue(ChatStandIns.alice().getChatLocalStore(mApp).listLocalChatMessage(BOB, 30).isEmpty());

        // The add-people entry starts a contact picker for a result; the test answers it with the
        // "result_selected_contact_email" array that the screen reads.
        settings.findViewById(R.id.join_group_chat).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_selected_contact_email", new String[]{BOB, CAROL}));
        // A one-element array, so that the anonymous Callable can hand the found intent back to
        // the test.
        final Intent[] group = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The contact picker was started before the chat of the group.
                Intent started = shadowOf(settings).getNextStartedActivity();
                // getNextStartedActivity removes each intent it returns, so repeated polls step
                // past the picker's intent; only the intent for ChattingActivity is kept.
                if (started != null && started.getComponent().getClassName().equals(ChattingActivity.class.getName())) {
                    group[0] = started;
                }
                return group[0] != null;
            }
        });
        // The new chat's argument bundle must carry CHAT_GROUP, so the chat it opens is a group
        // chat.
        assertEquals(ChatTypeEnum.CHAT_GROUP, group[0].getBundleExtra(ChattingActivity.BUNDLE_KEY_ARGS)
                .getSerializable(ChattingActivity.EXTRA_CHAT_TYPE));
        // Once the group chat has been started, the settings screen closes itself.
        assertTrue(settings.isFinishing());
    }

    /**
     * Bob's message is searched for from alice's chat-record screen, first with a word it contains
     * and then with text it does not contain.
     */
    @Test
    public void singleChat_searchesItsHistory() throws Exception {
        final ChatMessage hello = ChatHelper.createTextSendMessage(ALICE, BOB, "The offsite is in May");
        hello.setChatType(ChatTypeEnum.CHAT_SINGLE);
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), hello);
        // Waits until alice's store holds the message under its id, because the search reads what
        // is stored.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ChatStandIns.alice().getChatLocalStore(mApp).getChatMessageByMsgId(hello.getMsgId()) != null;
            }
        });
        ChattingActivity chat = openChat(ChatHelper.creataConversationBean(BOB));
        chat.findViewById(R.id.layout_toolbar_right_summit).performClick();
        SingleChatSettingActivity settings = start(SingleChatSettingActivity.class, shadowOf(chat).getNextStartedActivity());
        // The chat-record entry starts ChattingMessageSearchActivity, and start builds that screen
        // from the recorded intent.
        settings.findViewById(R.id.look_chat_record).performClick();
        ChattingMessageSearchActivity search = start(ChattingMessageSearchActivity.class, shadowOf(settings).getNextStartedActivity());
        final ListView found = (ListView) search.findViewById(R.id.lv_chatting_msg_search_result);
        // The list changes on the main thread only.
        final Thread[] changedOn = new Thread[1];
        // Each change records the thread it arrived on; only the last change is kept, and that is
        // the one compared below.
        found.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changedOn[0] = Thread.currentThread();
            }
        });
        ((EditText) search.findViewById(R.id.edittext_cahtting_msg_search_input)).setText("offsite");
        // Typing "offsite" should fill the result list, since the stored message contains that
        // word.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() > 0;
            }
        });
        // Compares the thread of the last adapter change with the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), changedOn[0]);
        ((EditText) search.findViewById(R.id.edittext_cahtting_msg_search_input)).setText("nothing like it");
        // With no match, the screen shows the no_result view instead.
        final View none = search.findViewById(R.id.no_result);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return none.getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Alice, who created the group, adds DAVE from the member grid and then removes him through
     * the remove cell.
     */
    @Test
    public void groupSettings_membersAddAndRemove() throws Exception {
        // createChatting returns alice's conversation of the new group; its peer id serves as the
        // group id in every store lookup.
        final Conversation created = ChatStandIns.createChatting(BOB, CAROL);
        final String gid = created.getPeerId();
        // The group exists on bob's side once his store lists him as a member.
        await(groupOf(ChatStandIns.bob(), gid, BOB, true));
        GroupChatSettingActivity settings = groupSettings(created);
        GridView members = (GridView) settings.findViewById(R.id.gv_group_members);
        // The members, then the add and (for the creator) the remove cells.
        assertEquals(3 + 2, members.getAdapter().getCount());

        // Position 3 is the add cell: the three members fill positions 0 to 2, so a count of 5
        // puts add at 3 and remove at 4.
        members.performItemClick(null, 3, 3);
        // The add cell starts a contact picker for a result, and the test answers it with DAVE
        // alone.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_selected_contact_email", new String[]{DAVE}));
        // Remove is tapped once dave shows in her grid, the add's dialog gone.
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Four members plus the two cells give 6.
                return members.getAdapter().getCount() == 4 + 2 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });

        // The last position is the remove cell, 5 once DAVE has been added.
        members.performItemClick(null, members.getAdapter().getCount() - 1, 0);
        GroupMembersActivity remove = start(GroupMembersActivity.class, shadowOf(settings).getNextStartedActivity());
        ListView list = (ListView) remove.findViewById(R.id.list_group_members);
        // Finds DAVE's row by its email and ticks the checkbox on a row view built for that
        // position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (DAVE.equals(((GroupMember) list.getAdapter().getItem(i)).getEmail())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.cb_member).performClick();
            }
        }
        // Confirming sends the removal; the test then waits until bob's store no longer lists
        // DAVE.
        remove.findViewById(R.id.textView_sure).performClick();
        await(groupOf(ChatStandIns.bob(), gid, DAVE, false));
    }

    /**
     * Alice renames the group twice from an open settings screen, then both she and bob open the
     * settings again and see the second name.
     */
    @Test
    public void aGroupRenamedTwice_showsItsNameInEachMembersSettings() throws Exception {
        final Conversation created = ChatStandIns.createChatting(BOB, CAROL);
        final String gid = created.getPeerId();
        await(groupOf(ChatStandIns.bob(), gid, BOB, true));
        GroupChatSettingActivity settings = groupSettings(created);
        // What the controller tells, heard after the screens open.
        final Set<String> told = new CopyOnWriteArraySet<>();
        // Records "email name" for each successful rename the controller reports, so alice's own
        // answer and bob's copy of it can be told apart.
        ChatControllerCallBack listener = new ChatControllerCallBack() {
            @Override
            public void changeGroupNameSuccess(ChatAccount account, String id, String name) {
                told.add(account.getEmail() + " " + name);
            }
        };
        String last = null;
        // Two passes: the second opens the rename screen while bob's news of the first name is
        // still on its way.
        for (final String name : new String[]{"Project team", "Launch team"}) {
            settings.findViewById(R.id.layout_group_name).performClick();
            EdittextActivity rename = start(EdittextActivity.class, shadowOf(settings).getNextStartedActivity());
            // Removed before it is added, so the listener is registered once, after the rename
            // screen has opened, even though each pass adds it.
            mController.removeCallback(listener);
            mController.addCallback(listener);
            // In the second pass, bob's news of the first name is awaited while the newly opened
            // rename screen is showing.
            if (last != null) {
                // bob's news of the last name comes while the screen, opened again at once, is open
                await(heard(told, BOB + " " + last));
            }
            ((EditText) rename.findViewById(R.id.editText)).setText(name);
            // Confirming sends the rename through alice's account.
            rename.findViewById(R.id.textView_sure).performClick();
            // Her answer, without running the main looper that brings bob's news.
            for (long end = System.currentTimeMillis() + 20000; !told.contains(ALICE + " " + name); Thread.sleep(5)) {
                assertTrue(System.currentTimeMillis() < end);
            }
            last = name;
        }
        // After both passes, waits until bob has also heard "Launch team".
        await(heard(told, BOB + " " + last));
        mController.removeCallback(listener);
        // The renamer's settings and another member's, opened anew.
        for (ChatAccount member : new ChatAccount[]{ChatStandIns.alice(), ChatStandIns.bob()}) {
            AccountManager.getInstance(mApp).setDefaultAccount(member.getBaseAccount());
            GroupChatSettingActivity shown = start(GroupChatSettingActivity.class,
                    new Intent(mApp, GroupChatSettingActivity.class).putExtra("set_groupUuid", gid));
            // Both alice's screen and bob's must show the second name, not the first.
            assertEquals("Launch team", ((TextView) shown.findViewById(R.id.tv_group_name)).getText().toString());
        }
    }

    /**
     * Bob's rename arrives while alice's rename screen is open; her own rename, saved afterwards,
     * must replace his in her settings.
     */
    @Test
    public void anotherMembersRename_whileHerRenameScreenIsOpen_thenHersSaves() throws Exception {
        final Conversation created = ChatStandIns.createChatting(BOB, CAROL);
        final String gid = created.getPeerId();
        await(groupOf(ChatStandIns.bob(), gid, BOB, true));
        final GroupChatSettingActivity settings = groupSettings(created);
        settings.findViewById(R.id.layout_group_name).performClick();
        EdittextActivity rename = start(EdittextActivity.class, shadowOf(settings).getNextStartedActivity());
        // bob renames it from his device
        Group group = new Group();
        group.setGid(gid);
        mController.changeGroupName(ChatStandIns.bob(), group, "Bob's team");
        // Alice's settings screen, open behind the rename screen, must already show bob's name.
        await(named(settings, "Bob's team"));

        ((EditText) rename.findViewById(R.id.editText)).setText("Project team");
        rename.findViewById(R.id.textView_sure).performClick();
        // Her later name must win over his on the same screen.
        await(named(settings, "Project team"));
        // The test also requires that no dialog is left showing once the rename has ended.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /**
     * A rename command published directly on the group's command topic must update alice's open
     * settings screen.
     */
    @Test
    public void aRenameFromAlicesDesktopClient_showsInHerGroupSettings() throws Exception {
        final Conversation created = ChatStandIns.createChatting(BOB, CAROL);
        final String gid = created.getPeerId();
        await(groupOf(ChatStandIns.bob(), gid, BOB, true));
        GroupChatSettingActivity settings = groupSettings(created);
        // her desktop client renames it and tells the group's topic, as the client does
        ChatMessage rename = ChatHelper.createGroupCmdMsg(ChatStandIns.alice(), gid, "Desktop team", GroupCmdEnum.CMD_RENAME);
        ChatStandIns.startServers().chat().publish(TopicHelper.createTopic(MqttConstants.MQTT_GROUP_CMD_TOPIC, gid).getName(),
                IMJsonCreater.createGroupCmdMsg(rename).toString());
        await(named(settings, "Desktop team"));
    }

    /**
     * While alice's settings and member list are open, bob adds DAVE and then leaves; her member
     * grid must follow both changes.
     */
    @Test
    public void membersAddedAndLeaving_whileAliceLooksAtTheMembers() throws Exception {
        final Conversation created = ChatStandIns.createChatting(BOB, CAROL);
        final String gid = created.getPeerId();
        await(groupOf(ChatStandIns.bob(), gid, BOB, true));
        GroupChatSettingActivity settings = groupSettings(created);
        // The member list opens over the settings screen, and the settings screen's grid is still
        // checked below.
        settings.findViewById(R.id.look_group_member).performClick();
        start(GroupMembersActivity.class, shadowOf(settings).getNextStartedActivity());
        final GridView members = (GridView) settings.findViewById(R.id.gv_group_members);

        // Bob adds dave, then leaves the group, from his own settings.
        AccountManager.getInstance(mApp).setDefaultAccount(ChatStandIns.bob().getBaseAccount());
        final GroupChatSettingActivity bobs = start(GroupChatSettingActivity.class,
                new Intent(mApp, GroupChatSettingActivity.class).putExtra("set_groupUuid", gid));
        ((GridView) bobs.findViewById(R.id.gv_group_members)).performItemClick(null, 3, 3);
        ShadowActivity.IntentForResult pick = shadowOf(bobs).getNextStartedActivityForResult();
        shadowOf(bobs).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_selected_contact_email", new String[]{DAVE}));
        await(groupOf(ChatStandIns.alice(), gid, DAVE, true));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Alice's grid, behind her member list, grows from 5 to 6 when DAVE joins.
                return members.getAdapter().getCount() == 4 + 2;
            }
        });

        // Bob did not create the group, and his delete button reads the quit_delete text.
        assertEquals(mApp.getString(R.string.quit_delete), ((TextView) bobs.findViewById(R.id.tv_group_del)).getText().toString());
        bobs.findViewById(R.id.tv_group_del).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Once bob has left, he is gone from alice's store; his screen then closes and her grid
        // drops back to 3 members plus 2 cells.
        await(groupOf(ChatStandIns.alice(), gid, BOB, false));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return bobs.isFinishing() && members.getAdapter().getCount() == 3 + 2;
            }
        });
    }

    /**
     * A predicate over a stored conversation; conversation() accepts null to mean that existence
     * is enough.
     */
    private interface Check {
        boolean holds(Conversation conversation);
    }

    /**
     * Each poll reads the conversation from the account's store again, so changes saved after the
     * call are seen.
     */
    private Callable<Boolean> conversation(final ChatAccount account, final String peer, final Check check) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Conversation conversation = account.getChatLocalStore(mApp).getChatConversationByPeerId(peer);
                return conversation != null && (check == null || check.holds(conversation));
            }
        };
    }

    /**
     * Compares the exact text of the group name view, so a screen still showing an older name
     * keeps the wait going.
     */
    private static Callable<Boolean> named(final GroupChatSettingActivity settings, final String name) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return name.equals(((TextView) settings.findViewById(R.id.tv_group_name)).getText().toString());
            }
        };
    }

    /**
     * Each poll scans the account's stored members of gid. It returns true when the email's
     * presence equals member: groupOf(bob, gid, DAVE, false) holds once DAVE is missing, and an
     * empty list counts as missing.
     */
    private Callable<Boolean> groupOf(final ChatAccount account, final String gid, final String email, final boolean member) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                boolean found = false;
                for (GroupMember groupMember : account.getChatLocalStore(mApp).listGroupMembers(gid)) {
                    found |= groupMember.getEmail().equals(email);
                }
                return found == member;
            }
        };
    }

    /** Alice's settings of the group, opened from its chat's toolbar. */
    private static GroupChatSettingActivity groupSettings(Conversation group) throws Exception {
        ChattingActivity chat = openChat(group);
        chat.findViewById(R.id.layout_toolbar_right_summit).performClick();
        // Starts the settings screen from the intent that the toolbar click recorded on the chat.
        return start(GroupChatSettingActivity.class, shadowOf(chat).getNextStartedActivity());
    }

    /** Alice's chat of the conversation, started as her conversation list starts it. */
    private static ChattingActivity openChat(Conversation conversation) throws Exception {
        // A bare activity, set up so that it can start the chat; actionChatingActivity records the
        // intent on it exactly as the conversation list would.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ChatHelper.actionChatingActivity(list, conversation);
        ChattingActivity chat = start(ChattingActivity.class, shadowOf(list).getNextStartedActivity());
        // The condition already holds, so this only gives await one pass before the chat is handed
        // back to the test.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        return chat;
    }
}
