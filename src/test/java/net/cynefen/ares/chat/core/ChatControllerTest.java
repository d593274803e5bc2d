package net.cynefen.ares.chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cynefen.MailChatApplication;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;

import org.eclipse.paho.android.service.MqttService;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * The chat jobs through ChatController as the screens call it, with two accounts of the app, alice
 * (A) and bob (B), on the stand-in broker, chat API and object store.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {

    private static final String ALICE = "alice@mail.example";
    private static final String BOB = "bob@mail.example";

    private static StandInServers sServers;
    private static ChatController sController;
    private static ChatAccount sAlice;
    private static ChatAccount sBob;

    private Application mApp;
    private final Events mEvents = new Events();

    @BeforeClass
    public static void startServers() {
        sServers = StandInServers.start();
        System.setProperty(MailChatApplication.OSS_END_POINT_PROPERTY, sServers.oss().endpoint());
    }

    @AfterClass
    public static void stopServers() {
        if (sServers != null) {
            sServers.stop();
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        if (sController == null) {
            sAlice = addAccount(ALICE, "alice-pass", "Alice");
            sBob = addAccount(BOB, "bob-pass", "Bob");
            // The host hands paho's service to its client when it binds, as Android would.
            MqttService service = Robolectric.buildService(MqttService.class).create().get();
            shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, MqttService.class),
                    service.onBind(new Intent()));
            final ChatControllerCallBack connected = new ChatControllerCallBack() {
                @Override
                public void connectMqttServerSuccess() {
                    mEvents.add("connected");
                }
            };
            sController = ChatController.getInstance(mApp);
            sController.addCallback(connected);
            mEvents.await("connected");
            sController.removeCallback(connected);
        }
        sController.addCallback(mEvents);
    }

    @Test
    public void sendText_bobReceivesIt_andBothListsShowIt() throws Exception {
        ChatMessage message = ChatHelper.createTextSendMessage(BOB, ALICE, "Hello Bob");
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        sController.saveMessageToDbAndSend(sAlice, message);

        mEvents.await("sent " + message.getMsgId());
        ChatMessage arrived = mEvents.await("arrived " + BOB + " " + message.getMsgId());
        assertEquals("Hello Bob", arrived.getMessageContent());
        assertEquals(ALICE, arrived.getConversationId());
        assertNotNull(sBob.getChatLocalStore(mApp).getChatMessageByMsgId(message.getMsgId()));

        assertEquals("Hello Bob", conversation(sAlice, BOB).getLastMsgContent());
        Conversation atBob = conversation(sBob, ALICE);
        assertEquals("Hello Bob", atBob.getLastMsgContent());
        assertEquals(1, atBob.getUnreadCount());
    }

    // ------------------------------------------------------------------ helpers

    private ChatAccount addAccount(String email, String password, String name) {
        Account account = new Account(mApp, email);
        account.setPassword(password);
        account.setNickName(name);
        account.setAuthenticated(true);
        account.setmServerUrl(sServers.httpBaseUrl());
        AccountManager.getInstance(mApp).addAccount(account);
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Map<String, ConfigItem> items = new HashMap<String, ConfigItem>();
        items.put("vmailapi", new ConfigItem(sServers.httpBaseUrl(), 0, 0));
        items.put("mqtt", new ConfigItem(host, sServers.mqttPort(), 0));
        ServerConfig config = ServerConfig.getCleanData();
        config.SetServerConfig(items);
        account.setConfig(config);
        return new ChatAccount(mApp, account);
    }

    /** ChatController.listLocalConversation as the list screen asks it; the account's row with peer. */
    private Conversation conversation(ChatAccount account, String peer) throws Exception {
        mEvents.clear("list " + account.getEmail());
        sController.listLocalConversation(account);
        List<Conversation> list = mEvents.await("list " + account.getEmail());
        for (Conversation conversation : list) {
            if (conversation.getPeerId().equals(peer)) {
                return conversation;
            }
        }
        throw new AssertionError("no conversation with " + peer + " for " + account.getEmail());
    }

    /**
     * The controller's callbacks as named events; await idles the main looper (where paho's
     * service hands on its results) until the event comes.
     */
    static class Events extends ChatControllerCallBack {
        private final Map<String, Object> mEvents = new java.util.concurrent.ConcurrentHashMap<String, Object>();

        void add(String name) {
            add(name, name);
        }

        void add(String name, Object value) {
            mEvents.put(name, value);
        }

        void clear(String name) {
            mEvents.remove(name);
        }

        @SuppressWarnings("unchecked")
        <T> T await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Object value = mEvents.get(name);
                if (value != null) {
                    return (T) value;
                }
                Thread.sleep(20);
            }
            throw new AssertionError("timed out waiting for " + name + "; had " + mEvents.keySet());
        }

        @Override
        public void sendMessageSuccess(String msgId) {
            add("sent " + msgId);
        }

        @Override
        public void sendMessageFail(String msgId) {
            add("failed " + msgId);
        }

        @Override
        public void chatMessageArrived(ChatAccount account, ChatMessage message) {
            add("arrived " + account.getEmail() + " " + message.getMsgId(), message);
        }

        @Override
        public void listLocalConversationSuccess(ChatAccount account, List<Conversation> conversations) {
            add("list " + account.getEmail(), conversations);
        }
    }
}
