package net.cynefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.util.PathUtil;

import org.apache.commons.io.FileUtils;
import org.eclipse.paho.android.service.MqttService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * A crash on any thread reaches the handler that the start installs, which writes the crash log;
 * sendCrashLog then sends that log as a chat file, through ChatController, to the report address.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * The account that connects and sends; REPORTS is the peer whose conversation is read back at
     * the end.
     */
    private static final String ALICE = "alice@mail.example";
    private static final String REPORTS = "crash-report@mail.example";
    /**
     * Started once for the class and shared by its tests, then stopped in stopServers.
     */
    private static StandInServers sServers;

    /**
     * Event name to value. Controller callbacks fill it on whichever thread they run, and await
     * reads it on the test thread, hence the concurrent map. Values must be non-null, since this
     * map type rejects null.
     */
    private final Map<String, Object> mEvents = new ConcurrentHashMap<String, Object>();

    @BeforeClass
    public static void startServers() {
        sServers = StandInServers.start();
        System.setProperty(MailChatApplication.OSS_END_POINT_PROPERTY, sServers.oss().endpoint());
    }

    @AfterClass
    public static void stopServers() {
        sServers.stop();
    }

    @Test
    public void crash_isWrittenToTheCrashLog_andSentAsAChatFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An uncaught exception on a fresh thread goes to the default handler that the
        // application's start installed; nothing here catches it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        }).start();
        final File log = new File(app.getExternalFilesDir(null), CrashHandler.CRASH_LOG_FILE_NAME);
        // The crash is handled on the other thread, so the file is polled until it holds the
        // exception's line. The exists check comes first, so the read is only tried on a file that
        // is there.
        await("crash log", new Check() {
            public boolean done() throws Exception {
                return log.exists() && FileUtils.readFileToString(log).contains("IllegalStateException: boom");
            }
        });

        ChatAccount alice = connect(app);
        // The send is asynchronous. Its outcome comes back through the sendMessageSuccess callback
        // registered in connect, and the message id becomes the value of the sent event.
        CrashHandler.getInstance().sendCrashLog();
        final String msgId = (String) await("sent", null);
        // After the send the crash log is gone and exactly one copy with the crash_ prefix stays
        // in the crash folder; that copy is what the stored bytes are compared against.
        assertFalse(log.exists());
        File[] copies = new File(PathUtil.getInstance().getCrashDir(app)).listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().startsWith("crash_"));

        // the report address's conversation on the chat server holds the file in the object store
        ChatController.getInstance(app).syncChatMessage(alice, ChatTypeEnum.CHAT_SINGLE, REPORTS, 10, true,
                Long.MAX_VALUE, 0, false, false, new ChatControllerCallBack() {
                    @Override
                    public void loadChatMessageListSuccess(List<ChatMessage> messages, boolean isRecent) {
                        // Only the message whose id came with the sent event counts; the
                        // conversation may hold others.
                        for (ChatMessage message : messages) {
                            if (message.getMsgId().equals(msgId)) {
                                mEvents.put("history", message);
                            }
                        }
                    }
                });
        ChatMessage sent = (ChatMessage) await("history", null);
        assertArrayEquals(FileUtils.readFileToByteArray(copies[0]),
                sServers.oss().object(sent.getAttachment().getAttachmentOSSObjectKey()));
    }

    /** Alice's account on the stand-in chat server, connected as ChatController connects it. */
    private ChatAccount connect(Application app) throws Exception {
        // A fresh account with the test password, marked authenticated so that no sign-in step
        // comes before chatting.
        Account account = new Account(app, ALICE);
        AccountManager.getInstance(app).addAccount(account);
        account.setPassword("alice-pass");
        account.setAuthenticated(true);
        account.setmServerUrl(sServers.httpBaseUrl());
        Map<String, ConfigItem> items = new HashMap<String, ConfigItem>();
        items.put("vmailapi", new ConfigItem(sServers.httpBaseUrl(), 0, 0));
        items.put("mqtt", new ConfigItem(InetAddress.getLoopbackAddress().getHostAddress(), sServers.mqttPort(), 0));
        ServerConfig config = ServerConfig.getCleanData();
        config.SetServerConfig(items);
        account.setConfig(config);
        AccountManager.getInstance(app).setDefaultAccount(account);
        // the host hands paho's service to its client when it binds, as Android would
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        // With this registration, a bindService for MqttService under Robolectric hands over the
        // binder of the service built above, so paho's client talks to a real service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
        ChatController controller = ChatController.getInstance(app);
        // The callback is added before the wait, so both the connection success and the later send
        // success land in mEvents.
        controller.addCallback(new ChatControllerCallBack() {
            @Override
            public void connectMqttServerSuccess() {
                mEvents.put("connected", true);
            }

            @Override
            public void sendMessageSuccess(String msgId) {
                mEvents.put("sent", msgId);
            }
        });
        // Blocks until connectMqttServerSuccess has put the connected event, failing once the 20
        // second limit passes.
        await("connected", null);
        return new ChatAccount(app, account);
    }

    /**
     * A polled condition for await; done may throw, as a file read can.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /** Idles the main looper until the check passes, or the event is in; the event's value. */
    private Object await(String name, Check check) throws Exception {
        // The limit is twenty seconds from now: a check still false after 20000 ms makes the loop
        // throw an AssertionError naming the wait.
        long end = System.currentTimeMillis() + 20000;
        // When a check is given, the event map is ignored; without one, the loop ends as soon as
        // the event name is a key.
        while (check != null ? !check.done() : !mEvents.containsKey(name)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + name);
            }
            // Runs whatever is posted to the main looper, where the callbacks come through, then
            // sleeps briefly so the other threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // With a check and no event of that name this returns null; callers that pass a check
        // ignore the result.
        return mEvents.get(name);
    }
}
