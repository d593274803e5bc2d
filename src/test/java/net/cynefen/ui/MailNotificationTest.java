package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.BOB;
import static net.cynefen.ares.mail.StandInMail.deliver;
import static net.cynefen.ares.mail.StandInMail.message;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.StartTest.signedIn;
import static net.cynefen.ui.StartTest.subjects;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import net.cynefen.R;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.core.mqtt.TopicHelper;
import net.cynefen.ares.chat.core.mqtt.contants.MqttConstants;
import net.cynefen.ares.chat.model.chatenum.PushTypeEnum;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.notification.MailNotificationManager;
import net.cynefen.ui.activity.MainActivity;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A mail pushed while the app is in the background: its notification opens the account's folder. A class of its own: the app's singletons keep the first sign-in of a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MailNotificationTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void newMailsPushedFromTheServer_postANotification_thatOpensTheAccountsInbox() throws Exception {
        signedIn();
        final String pushTopic = TopicHelper.createTopic(MqttConstants.MQTT_PUSH_TOPIC, ALICE).getName();
        await("the chat's push topic subscribed", () -> Launcher.servers().chat().subscribed(pushTopic));
        // the app goes to the background
        ActivityManager activities = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        for (int uid = 1; uid <= 2; uid++) {
            deliver(ALICE, message(BOB, ALICE, "Pushed " + uid, "New", null, null));
            JSONObject mail = new JSONObject().put("i", uid).put("id", "ma-" + uid).put("t", System.currentTimeMillis())
                    .put("f", "Bob <" + BOB + ">").put("u", ALICE).put("d", "INBOX")
                    .put("s", "Pushed " + uid).put("m", "New").put("a", 0);
            Launcher.servers().chat().publish(pushTopic,
                    new JSONObject().put("t", PushTypeEnum.MAIL.ordinal()).put("to", ALICE).put("b", mail).toString());
        }
        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        final int id = MailNotificationManager.MAIL_NOTIFICATION_ID
                + AccountManager.getInstance(mApp).getDefaultAccount().getAccountNumber();
        await("two mails notified", () -> notifications.getActiveNotifications().length > 0
                && shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent()
                .getComponent().getClassName().equals(MainActivity.class.getName()));

        Intent tapped = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
        final MainActivity opened = SettingsScreens.start(MainActivity.class, tapped);
        ViewPager pager = (ViewPager) opened.findViewById(R.id.view_pager_main);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(ALICE, MailManager.getInstance(mApp).getCurrentAccount().getEmail());
        assertEquals(MailFolder.Type.INBOX, MailManager.getInstance(mApp).getCurrentFolder().getType());
        await("the pushed mails listed", () -> subjects(opened).contains("Pushed 2"));
    }
}
