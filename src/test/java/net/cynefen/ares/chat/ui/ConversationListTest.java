/*
 * Drives alice's conversation list, the conversation search, the desktop client's screen and the
 * connection state history through Robolectric, against the servers that sServers runs for the
 * whole class. Each test seeds its data first, mostly through bobSays, which waits until the
 * message sits in alice's local store, or through desktopClient, which publishes a client state on
 * her system topic. Then it shows a screen through host and polls with await until a row found by
 * row and shows appears or changes. Because every check polls, steps that depend on the server
 * finish before the next step reads the screen.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import net.cynefen.LoginHelper;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatStandIns;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.api.IMJsonCreater;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.core.mqtt.TopicHelper;
import net.cynefen.ares.chat.core.mqtt.contants.MqttConstants;
import net.cynefen.ares.chat.core.mqtt.listener.IMqttTopic;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Client;
import net.cynefen.ares.chat.model.SystemMsg;
import net.cynefen.ares.chat.model.chatenum.ChatSystemMessageEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeServerEnum;
import net.cynefen.ares.chat.model.chatenum.ClentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ClientTypeEnum;
import net.cynefen.ares.chat.ui.activity.ChattingActivity;
import net.cynefen.ares.chat.ui.activity.SearchConversationActivity;
import net.cynefen.ares.chat.ui.activity.WindowsLoginedStateActivity;
import net.cynefen.ares.chat.ui.fragment.ConversationListFragment;
import net.cynefen.ares.chat.ui.fragment.MqttStateHistoryFragment;
import net.cynefen.ares.framework.view.recycleview.BaseViewHolder;
import net.cynefen.ui.Launcher;
import net.cynefen.ui.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * Alice's conversation list (the Messages tab of the main screen, which here is a plain host
 * activity), the search and the desktop client's screen, with bob on the stand-in broker; an
 * account that signs in later.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    /**
     * Started once for the class and shared by every test, so topics and messages published in one
     * test go through the same servers as the next.
     */
    private static StandInServers sServers;
    private Application mApp;
    private ChatController mController;

    @BeforeClass
    public static void startServers() {
        // Runs before any test, so the servers are up before setUp builds the controller for
        // alice.
        sServers = ChatStandIns.startServers();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Each test gets the controller that ChatStandIns.setUp returns for this application; the
        // tests send, list and register callbacks through it.
        mController = ChatStandIns.setUp(mApp);
    }

    @After
    public void tearDown() {
        // Closes the screens a test opened, so no fragment from an earlier test is still there to
        // answer later events.
        ChatStandIns.destroyScreens();
    }

    @Test
    public void theListShowsBobsMessage_refreshesFromTheServer_andOpensTheChat() throws Exception {
        bobSays("Are we still on for Friday?");
        FragmentActivity host = host(new ConversationListFragment());
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.recycleview);
        // The row comes from alice's local store, which bobSays filled before the list was shown.
        await(rowSays(list, "Are we still on for Friday?"));

        // As after a reinstall: alice's local chat data is gone; a pull brings it back.
        ChatStandIns.alice().getChatLocalStore(mApp).cleanAllData();
        // Reloads the list from the now empty store; the wait below needs zero items, which shows
        // the row came from local data and the pull must refill it.
        mController.listLocalConversation(ChatStandIns.alice());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 0;
            }
        });
        // Only the refresh that the pull starts brings bob's message back from the server, so the
        // second wait proves the server path.
        pullDown((SwipeRefreshLayout) host.findViewById(R.id.layout_conversation_swipe));
        await(rowSays(list, "Are we still on for Friday?"));

        row(list, "Are we still on for Friday?").performClick();
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens for bob because the row's conversation is his; the id travels inside the
        // bundle under BUNDLE_KEY_ARGS, not as a plain extra.
        assertEquals(BOB, chat.getBundleExtra(ChattingActivity.BUNDLE_KEY_ARGS).getString(ChattingActivity.EXTRA_RECEIVER_ID));
    }

    @Test
    public void twoMessagesFromBob_makeOneRow() throws Exception {
        bobSays("The first of two");
        bobSays("The second of two");
        FragmentActivity host = host(new ConversationListFragment());
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recycleview);
        await(rowSays(list, "The second of two"));
        // The name is read from the newest row rather than hard-coded, so the count below matches
        // whatever the row shows as bob's name.
        TextView name = (TextView) row(list, "The second of two").findViewById(R.id.textView_chat_name);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every laid out child that shows that name counts; two messages from one sender must
            // still give a count of 1.
            rows += shows(list.getChildAt(i), name.getText().toString()) ? 1 : 0;
        }
        assertEquals(1, rows);
    }

    @Test
    public void openingBobsChat_clearsTheUnreadBadge() throws Exception {
        bobSays("Read me");
        FragmentActivity host = host(new ConversationListFragment());
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.recycleview);
        await(rowSays(list, "Read me"));
        // The badge is visible before the click because bob's message has not been read yet.
        assertEquals(View.VISIBLE, badge(list, "Read me").getVisibility());
        row(list, "Read me").performClick();
        // The click only records an intent; starting ChattingActivity from it is what marks the
        // chat as read, after which the wait expects the badge to be GONE.
        start(ChattingActivity.class, shadowOf(host).getNextStartedActivity());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return badge(list, "Read me").getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void anAccountSignedInWhileConnected_getsItsMessages() throws Exception {
        FragmentActivity host = host(new Fragment());
        // As the change account page's "add" opens the login.
        LoginHelper.actionLogin(host, "enterprise.com", false);
        // Dave signs in on the login screen that actionLogin asked for, while alice's account is
        // already connected.
        Launcher.signIn(start(LoginActivity.class, shadowOf(host).getNextStartedActivity()), DAVE, "dave-pass");
        // The first topic that createSingleChatTopic builds for DAVE is the one his account must
        // subscribe to before carol's message can reach him.
        final String topic = TopicHelper.createSingleChatTopic(new ArrayList<IMqttTopic>(), DAVE).get(0).getName();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the subscription keeps the publish below from going out before dave
                // listens on the topic.
                return sServers.chat().subscribed(topic);
            }
        });
        // Carol writes to dave from a client of her own.
        ChatMessage message = ChatHelper.createTextSendMessage(DAVE, CAROL, "Welcome, Dave");
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // The first argument of createTextSendMessage is the receiver and the second the sender,
        // as in bobSays, so the topic runs from CAROL to DAVE.
        sServers.chat().publish(TopicHelper.getSingleChatTopic(CAROL, DAVE).getName(), IMJsonCreater.createChatMessage(message).toString());
        FragmentActivity daves = host(new ConversationListFragment());
        // A new list host shows the row once dave's account has stored the message.
        await(rowSays((RecyclerView) daves.findViewById(R.id.recycleview), "Welcome, Dave"));
    }

    @Test
    public void searchConversations() throws Exception {
        bobSays("The budget for the offsite");
        FragmentActivity host = host(new Fragment());
        // This only records the intent; start turns it into a running SearchConversationActivity.
        SearchConversationActivity.actionSearchConversatonActivity(host);
        SearchConversationActivity search = start(SearchConversationActivity.class, shadowOf(host).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.edittext_search)).setText("budget");
        // Typing "budget" is enough to find the row, which shows the whole text of bob's message.
        await(rowSays((RecyclerView) search.findViewById(R.id.recycleview), "The budget for the offsite"));
    }

    @Test
    public void aDesktopClientShowsInTheList_andItsScreenSetsNoticesAndSendsFiles() throws Exception {
        // The list asks the server for her clients as it opens, and the desktop client's screen
        // for her notices; each step waits for that answer, as the screen then shows it.
        final Set<String> answered = new CopyOnWriteArraySet<>();
        // The list and the desktop screen each ask the server as they open; these two callbacks
        // record in the set which answer has come back, so later steps wait for the screen's data
        // and not just for its views.
        ChatControllerCallBack listener = new ChatControllerCallBack() {
            @Override
            public void checkWindowsClientLoginedSuccess(ChatAccount account, boolean isWindowsLogined) {
                answered.add("clients");
            }

            @Override
            public void getNotificationStateWhenWinClientLoginedSuccess(ChatAccount account) {
                answered.add("notices");
            }
        };
        // Registered before the list is shown, so the "clients" answer can't arrive before anyone
        // listens.
        mController.addCallback(listener);
        FragmentActivity host = host(new ConversationListFragment());
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.recycleview);
        await(heard(answered, "clients"));
        desktopClient(ClentStateEnum.ONLINE);
        final String tips = mApp.getString(ChatStandIns.alice().isWindowsClientLoginedTurnOnNotice()
                ? R.string.window_logined : R.string.window_logined_no_notification);
        await(rowSays(list, tips));
        row(list, tips).performClick();
        WindowsLoginedStateActivity desktop = start(WindowsLoginedStateActivity.class, shadowOf(host).getNextStartedActivity());
        await(heard(answered, "notices"));
        // Removed once both answers have come, so this listener does not stay on the controller
        // after the test.
        mController.removeCallback(listener);

        // The click on tv_set_notifications flips the setting; the wait compares with this value,
        // so it passes from either starting state.
        final boolean before = ChatStandIns.alice().isWindowsClientLoginedTurnOnNotice();
        desktop.findViewById(R.id.tv_set_notifications).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ChatStandIns.alice().isWindowsClientLoginedTurnOnNotice() != before;
            }
        });
        desktop.findViewById(R.id.tv_send_file).performClick();
        // The screen finishes itself as soon as tv_send_file is clicked, and the chat intent may
        // follow later, so the loop below polls for it.
        assertTrue(desktop.isFinishing());
        // A one element array lets the anonymous Callable hand the intent back, since it can only
        // reach final locals.
        final Intent[] chat = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                chat[0] = shadowOf(desktop).getNextStartedActivity();
                return chat[0] != null;
            }
        });
        // Files from the desktop go to ALICE, her own account, as the receiver of the chat.
        assertEquals(ALICE, chat[0].getBundleExtra(ChattingActivity.BUNDLE_KEY_ARGS).getString(ChattingActivity.EXTRA_RECEIVER_ID));

        desktopClient(ClentStateEnum.OFFLINE);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Once the desktop client reports OFFLINE, the row with its tips text leaves the
                // list.
                return row(list, tips) == null;
            }
        });
    }

    @Test
    public void theMqttStateHistoryListsTheConnectionsStates() throws Exception {
        FragmentActivity host = host(new MqttStateHistoryFragment());
        ListView history = (ListView) host.findViewById(android.R.id.list);
        // At least one connection state must be in the history by the time the fragment shows; the
        // first item must not be null.
        assertTrue(history.getAdapter().getCount() > 0);
        assertNotNull(history.getAdapter().getItem(0));
    }

    private void bobSays(String text) throws Exception {
        final ChatMessage message = ChatHelper.createTextSendMessage(ALICE, BOB, text);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // Sent through bob's account with the test's controller; the message is saved before it
        // goes out.
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), message);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits on the message id, so a caller can show alice's list right after and find
                // the row already in her store.
                return ChatStandIns.alice().getChatLocalStore(mApp).getChatMessageByMsgId(message.getMsgId()) != null;
            }
        });
    }

    /** Alice's desktop client announces its state on her system topic, as the client does. */
    private void desktopClient(ClentStateEnum state) throws Exception {
        Client desktop = new Client();
        // The id, type and state are the fields the list and the desktop screen read; the name and
        // IP are only carried along.
        desktop.setMqttClientId("GID_MAIL@@@desktop");
        desktop.setClientTypeEnum(ClientTypeEnum.WINDOW);
        desktop.setClientId("desktop-1");
        desktop.setClientName("Office PC");
        desktop.setClientIP("127.0.0.1");
        desktop.setClentStateEnum(state);
        SystemMsg systemMsg = new SystemMsg();
        systemMsg.setEmail(ALICE);
        systemMsg.setChatSystemMessageEnum(ChatSystemMessageEnum.CLIENT_STATE);
        systemMsg.setClient(desktop);
        ChatMessage message = new ChatMessage();
        message.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_SYSTEM_MSG);
        // nanoTime gives each announcement its own id, so the ONLINE and OFFLINE messages of one
        // test never share one.
        message.setMsgId("state-" + System.nanoTime());
        message.setSystemMsg(systemMsg);
        // The message goes on alice's system topic with server type CHAT_SYSTEM_MSG and kind
        // CLIENT_STATE.
        sServers.chat().publish(TopicHelper.createTopic(MqttConstants.MQTT_SYSTEM_TOPIC, ALICE).getName(),
                IMJsonCreater.createSystemMsg(message).toString());
    }

    /** A screen that shows the fragment, as the main screen shows its tabs. */
    private static FragmentActivity host(Fragment fragment) throws Exception {
        FragmentActivity host = start(FragmentActivity.class, new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class));
        // commitNow adds the fragment at once, so its views can be looked up as soon as host
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The condition holds from the first check, so this wait returns at once.
                return true;
            }
        });
        return host;
    }

    /**
     * The user's pull on the list. The layout takes the gesture and starts its spinner; it asks
     * its listener to refresh when the spinner's animation ends, which takes frames that the host
     * does not draw, so that last step is taken here.
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // A touch goes down at y 10, then moves run from 30 to 410 in steps of 20, which makes 20
        // moves, and it lifts at 410, a drag of 400 pixels.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 420, MotionEvent.ACTION_UP, 100, 410, 0));
        // The layout must have taken the drag as a pull far enough to start refreshing; otherwise
        // calling the listener would test nothing the user could do.
        assertTrue(layout.isRefreshing());
        // mListener is the layout's private listener; it is read by reflection to take the step
        // the spinner's end would take.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static Callable<Boolean> rowSays(final RecyclerView list, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return row(list, text) != null;
            }
        };
    }

    /** The unread badge of the row that shows the text. */
    private static View badge(RecyclerView list, String text) {
        // The row must be on screen; its holder is a BaseViewHolder whose mUnreadCountView is the
        // badge.
        return ((BaseViewHolder) list.getChildViewHolder(row(list, text))).mUnreadCountView;
    }

    /** The row of the list, laid out on a phone's screen, that shows the text; or null. */
    private static View row(RecyclerView list, String text) {
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its rows to the
        // adapter's current data, as the host draws no frames; only rows that fit in that height
        // are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children are searched in layout order, so the first row that shows the text is
            // returned.
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // A TextView matches only when its whole text equals the given text, so part of a text
        // never matches.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        // Groups are searched depth first, child by child, until any view below them matches.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
