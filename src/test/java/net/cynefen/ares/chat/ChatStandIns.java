package net.cynefen.ares.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.framework.contact.BaseContactManager;
import net.cynefen.ui.Launcher;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServers;

/**
 * The stand-in servers and two accounts of the app, alice and bob, on them, for the chat tests of
 * a run. ChatController is one for the process and keeps the broker it first connected to, so the
 * servers, once started, serve every chat test until the JVM ends.
 */
public final class ChatStandIns {

    public static final String ALICE = "alice@mail.example";
    public static final String BOB = "bob@mail.example";
    /**
     * CAROL and DAVE are only addresses with no accounts here; setUp makes carol a contact of both
     * alice and bob.
     */
    public static final String CAROL = "carol@mail.example";
    public static final String DAVE = "dave@mail.example";

    private static StandInServers sServers;
    private static ChatAccount sAlice;
    private static ChatAccount sBob;
    private static Application sApp;
    /**
     * Controllers of started screens, newest first, so destroyScreens ends them in reverse order
     * of start.
     */
    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    private ChatStandIns() {
    }

    /**
     * In @BeforeClass: the OSS client is made as the application starts. They are the launcher's,
     * which the login names, so that an account may also sign in on them.
     */
    public static synchronized StandInServers startServers() {
        // Made once per JVM and then reused; synchronized so that two classes starting together
        // share one set.
        if (sServers == null) {
            sServers = Launcher.servers();
        }
        return sServers;
    }

    /**
     * Sets alice and bob up on the servers (other tests may have pointed them elsewhere), alice as
     * the default account, and connects the controller once; returns it.
     */
    public static synchronized ChatController setUp(Application app) throws Exception {
        // The first call is the one where no account has been set up yet; later calls only refresh
        // the two accounts and the default.
        boolean first = sAlice == null;
        sApp = app;
        sAlice = addAccount(app, ALICE, "alice-pass", "Alice");
        sBob = addAccount(app, BOB, "bob-pass", "Bob");
        AccountManager.getInstance(app).setDefaultAccount(sAlice.getBaseAccount());
        if (!first) {
            return ChatController.getInstance(app);
        }
        // Senders become contacts as mail arrives; group chats are made of contacts.
        for (String contact : new String[]{ALICE, BOB, CAROL}) {
            // Each of alice, bob and carol becomes a contact of both alice and bob, which makes
            // six adds; any that already exist are left as they are.
            BaseContactManager.getInstance().addContactIfNotExist(contact, "", ALICE);
            BaseContactManager.getInstance().addContactIfNotExist(contact, "", BOB);
        }
        // Carol's pair is added last, so the wait is on carol being found under both owners.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return BaseContactManager.getInstance().getContact(CAROL, BOB) != null
                        && BaseContactManager.getInstance().getContact(CAROL, ALICE) != null;
            }
        });
        // The host hands paho's service to its client when it binds, as Android would.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
        // A one-element array lets the anonymous callback set a flag that the method then polls.
        final boolean[] connected = new boolean[1];
        ChatControllerCallBack callBack = new ChatControllerCallBack() {
            @Override
            public void connectMqttServerSuccess() {
                connected[0] = true;
            }
        };
        ChatController controller = ChatController.getInstance(app);
        controller.addCallback(callBack);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return connected[0];
            }
        });
        // Removed once connected, so this callback does not stay on the shared controller for
        // later tests.
        controller.removeCallback(callBack);
        return controller;
    }

    public static ChatAccount alice() {
        return sAlice;
    }

    public static ChatAccount bob() {
        return sBob;
    }

    /** A chat that alice starts as the contact picker's callers do; its conversation. */
    public static Conversation createChatting(String... emails) throws Exception {
        final Conversation[] created = new Conversation[1];
        // Only success fills the holder; a failure leaves it null, so a failed creation shows up
        // as the 60 second timeout.
        ChatHelper.createChatting(sAlice, ChatController.getInstance(sApp), emails, new CreateChattingCallback() {
            public void createChattingStart() {
            }

            public void createChattingSuccess(Conversation conversation) {
                created[0] = conversation;
            }

            public void createChattingFailed() {
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return created[0] != null;
            }
        });
        return created[0];
    }

    /** Starts the screen of the intent, as Android would start it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sStarted.add(0, controller);
        // setup runs the screen through create, start and resume before returning the activity.
        return controller.setup().get();
    }

    /** In @After: destroys the screens started, so that none still hears the controller. */
    public static void destroyScreens() {
        for (ActivityController<?> controller : sStarted) {
            // Each screen is paused, stopped and destroyed, newest first, and the list is then
            // emptied for the next test.
            controller.pause().stop().destroy();
        }
        sStarted.clear();
    }

    /** Whether what the controller told, as a listener of the test keeps it, holds the news. */
    public static Callable<Boolean> heard(final Set<String> told, final String news) {
        // The set is read at each poll, so news the listener adds later is seen. A timeout message
        // shows this object's default toString.
        return new Callable<Boolean>() {
            public Boolean call() {
                return told.contains(news);
            }
        };
    }

    /** Idles the main looper (where paho's service and the screens post) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Sixty seconds in all; each pass runs the main looper's pending work and then sleeps 20
        // ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds runs anything posted while it was being checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ChatAccount addAccount(Application app, String email, String password, String name) {
        // The account may be there already, from the mail tests of the same run.
        Account account = AccountManager.getInstance(app).getAccountByEmail(email);
        // Only a missing account is added; an existing one is reused, and its settings are
        // overwritten below.
        if (account == null) {
            account = new Account(app, email);
            AccountManager.getInstance(app).addAccount(account);
        }
        account.setPassword(password);
        account.setNickName(name);
        account.setAuthenticated(true);
        account.setmServerUrl(sServers.httpBaseUrl());
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Map<String, ConfigItem> items = new HashMap<String, ConfigItem>();
        items.put("vmailapi", new ConfigItem(sServers.httpBaseUrl(), 0, 0));
        items.put("mqtt", new ConfigItem(host, sServers.mqttPort(), 0));
        ServerConfig config = ServerConfig.getCleanData();
        config.SetServerConfig(items);
        account.setConfig(config);
        // Each call returns a new ChatAccount wrapper around the Account.
        return new ChatAccount(app, account);
    }
}
