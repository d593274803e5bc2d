/*
 * Drives the app through a background mail push. Alice first sends two mails so her Sent holds
 * server uids. An empty process list then puts the app in the background, and bob's mails arrive
 * over SMTP. The mail notification's content intent is taken and started by hand, as a tap would.
 * Notifications are looked up under one id per account, from notificationId. tapped waits until
 * that notification's intent names the expected screen before returning it, so every assertion
 * reads a notification that has settled.
 */
package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.BOB;
import static net.cynefen.ares.mail.StandInMail.CAROL;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.Launcher.reach;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.SettingsScreens.started;
import static net.cynefen.ui.StartTest.row;
import static net.cynefen.ui.StartTest.signedIn;
import static net.cynefen.ui.StartTest.subjects;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;

import net.cynefen.R;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.chat.core.mqtt.TopicHelper;
import net.cynefen.ares.chat.core.mqtt.contants.MqttConstants;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.notification.MailNotificationManager;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ares.mail.ui.activity.MailDetailActivity;
import net.cynefen.ui.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Mails sent to the user while the app is in the background: the mail server pushes them, the
 * notification of two opens the account's INBOX, that of one opens its mail. A class of its own:
 * the app's singletons keep the first sign-in of a JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MailNotificationTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    /**
     * The notification manager comes from the test's application, so its shadow below sees what
     * the app posts.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void mailsSentInTheBackground_areNotified_twoOpenTheInbox_oneOpensItsMail() throws Exception {
        final MainActivity main = signedIn();
        // she sends two first: her Sent holds the uids that her INBOX's next two mails get
        for (String subject : new String[] {"Sent 1", "Sent 2"}) {
            // The toolbar's other-menu button in the mail tab opens the compose screen, and
            // started takes the screen that this click launched.
            click(StartTest.mailTab(main).findViewById(R.id.layout_toolbar_menu_other));
            MailComposeActivity compose = started(main, MailComposeActivity.class);
            ((EditText) compose.findViewById(R.id.compose_to_et)).setText(CAROL);
            ((EditText) compose.findViewById(R.id.compose_subject_et)).setText(subject);
            click(compose.findViewById(R.id.textView_sure));
        }
        // both sent, then she looks at her Sent: its rows take the server's uids
        final String sent = mApp.getString(R.string.compose_send_success);
        // There is one success toast per send: the count reaching two shows that both composes
        // went out, where a single toast would leave the second still pending.
        await("both sent", () -> shadowOf(mApp).getShownToasts().stream()
                .filter(toast -> sent.equals(((TextView) toast.getView()).getText().toString())).count() == 2);
        click(main.findViewById(R.id.layout_toolbar_menu_folder));
        RecyclerView folders = (RecyclerView) main.findViewById(R.id.recycler_folder_list);
        // The folder list fills later, so the Sent row is awaited before it is clicked.
        await("her folders", () -> StartTest.folderRowView(main, folders, "Sent") != null);
        click(StartTest.folderRowView(main, folders, "Sent"));
        MailAccount alice = MailManager.getInstance(mApp).getCurrentAccount();
        // Rows are read back through the manager, at most 20 from the current folder, now Sent; a
        // row counts only once its uid is above zero, so this waits until both sent mails carry a
        // server uid.
        await("both in her Sent", () -> MailManager.getInstance(mApp).loadMails(alice,
                MailManager.getInstance(mApp).getCurrentFolder(), 20).stream().filter(mail -> mail.getUid() > 0).count() == 2);
        final String pushTopic = TopicHelper.createTopic(MqttConstants.MQTT_PUSH_TOPIC, ALICE).getName();
        // The push topic is built for alice's address, and the chat server must hold a
        // subscription on it before the app goes to the background and bob sends.
        await("the chat's push topic subscribed", () -> Launcher.servers().chat().subscribed(pushTopic));
        // the app goes to the background
        ActivityManager activities = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list reports no running process for the app, the state in which the app
        // counts as being in the background.
        shadowOf(activities).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        bobSends("Pushed 1");
        bobSends("Pushed 2");
        // With two pushed mails, the notification under this account's id must open the main
        // window, titled with the count.
        Intent inbox = tapped(MainActivity.class);
        assertEquals("2 new mails", shadowOf(mNotifications).getNotification(notificationId()).extras.getString(Notification.EXTRA_TITLE));
        // The tapped intent is started as the tap would start it, and it must land on the first
        // page of the pager with alice's INBOX current.
        final MainActivity opened = SettingsScreens.start(MainActivity.class, inbox);
        ViewPager pager = (ViewPager) opened.findViewById(R.id.view_pager_main);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(ALICE, MailManager.getInstance(mApp).getCurrentAccount().getEmail());
        assertEquals(MailFolder.Type.INBOX, MailManager.getInstance(mApp).getCurrentFolder().getType());
        await("the pushed mails listed", () -> subjects(opened).contains("Pushed 2"));

        // a mail read, then another comes: its notification opens it
        click(row(opened, "Pushed 1").findViewById(R.id.swipe_wrapper));
        // reach returns the detail screen that the row opened, and it is finished before the next
        // push.
        reach(MailDetailActivity.class).finish();
        bobSends("Pushed 3");
        Intent tapped = tapped(MailDetailActivity.class);
        // With one mail notified, the title carries the sender's display name and the text carries
        // its subject, and the intent opens that mail's detail screen.
        Notification shown = shadowOf(mNotifications).getNotification(notificationId());
        assertEquals("Bob Example", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pushed 3", shown.extras.getString(Notification.EXTRA_TEXT));
        MailDetailActivity detail = SettingsScreens.start(MailDetailActivity.class, tapped);
        assertEquals("Pushed 3", ((TextView) detail.findViewById(R.id.subject_tv)).getText().toString());
    }

    private static void bobSends(String subject) {
        // GreenMailUtil takes the recipient first, then the sender: the mail goes to alice from
        // bob, with the body New, through the SMTP setup of the running mail server.
        GreenMailUtil.sendTextEmail(ALICE, BOB, subject, "New", Launcher.servers().greenMail().getSmtp().getServerSetup());
    }

    private int notificationId() {
        // There is one notification id per account, the base id plus the default account's number,
        // so an account numbered 3 is looked up at the base id plus 3.
        return MailNotificationManager.MAIL_NOTIFICATION_ID + AccountManager.getInstance(mApp).getDefaultAccount().getAccountNumber();
    }

    /** The intent of the account's mail notification, once it opens this screen. */
    private Intent tapped(Class<?> screen) throws Exception {
        // Polls until a notification is active and the one under this account's id carries a
        // content intent whose saved intent names screen by its full class name; a notification
        // that still opens another screen keeps the wait going.
        await(screen.getSimpleName() + " notified", () -> mNotifications.getActiveNotifications().length > 0
                && shadowOf(shadowOf(mNotifications).getNotification(notificationId()).contentIntent).getSavedIntent()
                .getComponent().getClassName().equals(screen.getName()));
        // Read again after the wait, the saved intent is the one that a tap would send.
        return shadowOf(shadowOf(mNotifications).getNotification(notificationId()).contentIntent).getSavedIntent();
    }
}
