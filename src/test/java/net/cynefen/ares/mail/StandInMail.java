/*
 * Gives the mail UI tests one shared set of GreenMail servers, plus helpers built on them. The
 * helpers sign a user in through MailManager, build and deliver MIME messages, read what the
 * server stored, and drive Robolectric screens. The servers start lazily under a lock and then
 * live for the whole test run, so tests share users and folders; signIn purges the mail and must
 * run first in each test. The app answers on its own threads, so login and Result block on a
 * CountDownLatch for up to TIMEOUT_SECONDS. The await helper instead polls a condition while
 * idling the main looper, so work the app posted there can run.
 */
package net.cynefen.ares.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.mail.core.MailProgressCallback;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

/**
 * Test helper: the stand-in servers, started once for all mail tests, and a mail account set up
 * on them as LoginActivity does; waits for the answers of the app's own threads.
 */
public final class StandInMail {

    /**
     * user() looks users up by these addresses, and deliver and serverMessage assume the servers
     * hold an account for each.
     */
    public static final String ALICE = "alice@mail.example";
    public static final String BOB = "bob@mail.example";
    public static final String CAROL = "carol@mail.example";
    /**
     * Upper bound for every wait here: the latches in login and Result, and the polling loop in
     * await, where 60 s gives a deadline 60000 ms ahead.
     */
    public static final long TIMEOUT_SECONDS = 60;

    /**
     * Set on the first servers() call and then kept, so every test class in the run talks to the
     * same servers and mailboxes.
     */
    private static StandInServers sServers;
    /** Each delivered mail is dated a minute after the one before, so the newest sorts first. */
    private static final AtomicLong sClock = new AtomicLong(System.currentTimeMillis());

    /**
     * Only static helpers and nested callback classes; no instances.
     */
    private StandInMail() {
    }

    /**
     * Synchronized so two threads arriving first cannot both see null and start the servers twice.
     */
    public static synchronized StandInServers servers() {
        if (sServers == null) {
            sServers = StandInServers.start();
            try {
                // Made only once, when the servers start; MailDetailActivityTest moves a mail into
                // it by picking it from the server's folder list.
                imap().createMailbox(user(ALICE), "Archive");
            } catch (Exception e) {
                // Wrapped unchecked so servers() needs no throws clause and every helper can call
                // it freely.
                throw new IllegalStateException(e);
            }
        }
        return sServers;
    }

    /** The server map LoginActivity turns into the account's ServerConfig: plain IMAP/SMTP, ssl 0. */
    public static ServerConfig serverConfig() {
        // The numeric loopback address, so the app reaches the local servers without a name
        // lookup.
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Map<String, ConfigItem> items = new HashMap<String, ConfigItem>();
        // Host, port and, per the Javadoc above, ssl 0 for a plain connection; the map key names
        // the protocol.
        items.put("imap", new ConfigItem(host, servers().imapPort(), 0));
        items.put("smtp", new ConfigItem(host, servers().smtpPort(), 0));
        // The HTTP API entry carries a whole base URL where the others carry a host, with zeros
        // for port and ssl.
        items.put("vmailapi", new ConfigItem(servers().httpBaseUrl(), 0, 0));
        ServerConfig config = ServerConfig.getCleanData();
        config.SetServerConfig(items);
        return config;
    }

    /**
     * Sets the user up as LoginActivity does (account, server map, login check, saved settings),
     * the default account, its folders loaded from the server and INBOX opened, as the main
     * window does; the mailboxes are emptied first.
     */
    public static MailAccount signIn(Context context, String email, String password) throws Exception {
        // Purged before anything else, since all tests share these mailboxes and mail left by an
        // earlier test would show up in this one's lists.
        servers().greenMail().purgeEmailFromAllMailboxes();
        // Each test has an Application of its own, as each start of the app has: the MailManager
        // of an earlier test would start screens from an Application that is gone.
        Field instance = MailManager.class.getDeclaredField("sInstance");
        // setAccessible is needed because the field is private; passing null as the target works
        // here because sInstance is static.
        instance.setAccessible(true);
        instance.set(null, null);
        // With the old instance cleared, getInstance builds a fresh manager bound to this test's
        // context.
        MailManager manager = MailManager.getInstance(context);
        Account account = new Account(context, email);
        account.setPassword(password);
        // The part before '@' becomes the nickname; an address with no '@' makes indexOf return -1
        // and substring throw.
        account.setNickName(email.substring(0, email.indexOf('@')));
        AccountManager.getInstance(context).addAccount(account);
        AccountManager.getInstance(context).setDefaultAccount(account);
        // Points the account at the local servers built by serverConfig().
        account.setConfig(serverConfig());
        // checkSmtp true makes the login check cover SMTP as well as IMAP, so a bad setup fails
        // here rather than at the first send.
        MailAccount checked = login(manager, account, true);
        assertNotNull("login check failed: " + manager.getCurrentValidateError(), checked);
        // Stores the checked settings against the account before the MailAccount is fetched from
        // the manager below.
        manager.saveMailServerSetting(checked, account);
        MailAccount mailAccount = manager.getAccount(account);
        Result<List<MailFolder>> folders = new Result<List<MailFolder>>();
        // true loads the folders from the server; the cached lookup in folder(MailAccount, Type)
        // passes false.
        manager.loadFolders(mailAccount, true, folders);
        // Makes INBOX the current folder, which the tests later read back with getCurrentFolder.
        manager.onSwitch(mailAccount, folder(folders.await(), MailFolder.Type.INBOX));
        return mailAccount;
    }

    /** MailManager.login; the checked MailAccount, or null when the check failed. */
    public static MailAccount login(MailManager manager, Account account, boolean checkSmtp) throws InterruptedException {
        // The answer comes on another thread; the latch lets this thread wait, and the one-element
        // array carries the result out of the anonymous class.
        final CountDownLatch done = new CountDownLatch(1);
        final MailAccount[] checked = new MailAccount[1];
        manager.login(account, checkSmtp, new MailManager.LoginProcessController() {
            // Not needed here: only success or failure ends the wait.
            @Override
            public void setImapSmtpSetting(MailAccount mailAccount) {
            }

            @Override
            public void onLoginSuccess(MailAccount mailAccount) {
                checked[0] = mailAccount;
                done.countDown();
            }

            @Override
            public void onLoginFail(MailAccount mailAccount) {
                // On failure checked[0] stays null, which becomes the return value.
                done.countDown();
            }
        });
        // A timeout fails the test instead of returning null, so a null return always means the
        // check answered with a failure.
        assertTrue("no login answer", done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        return checked[0];
    }

    /**
     * First folder of the type wins; no match fails the test rather than returning null.
     */
    public static MailFolder folder(List<MailFolder> folders, MailFolder.Type type) {
        for (MailFolder folder : folders) {
            if (folder.getType() == type) {
                return folder;
            }
        }
        throw new AssertionError("no folder of type " + type);
    }

    /** The account's folder of this type, from the cache. */
    public static MailFolder folder(MailAccount account, MailFolder.Type type) throws Exception {
        Result<List<MailFolder>> folders = new Result<List<MailFolder>>();
        // false asks for the cached folder list, unlike the server load signIn does; passing a
        // null context relies on signIn having already made the manager.
        MailManager.getInstance(null).loadFolders(account, false, folders);
        return folder(folders.await(), type);
    }

    /** Syncs the folder from the server, as the mail list's refresh does. */
    public static List<Mail> loadMails(MailAccount account, MailFolder folder, int pageSize) throws InterruptedException {
        Result<List<Mail>> result = new Result<List<Mail>>();
        // pageSize caps how many mails one load returns; the tests pass 20.
        MailManager.getInstance(null).loadMails(account, folder, pageSize, result);
        return result.await();
    }

    /**
     * Exact subject match, first one wins, null when none; calling equals on the argument means a
     * mail with a null subject never matches.
     */
    public static Mail mail(List<Mail> mails, String subject) {
        for (Mail mail : mails) {
            if (subject.equals(mail.getSubject())) {
                return mail;
            }
        }
        return null;
    }

    /** A mail from one user to another, with an attachment when a name is given. */
    public static MimeMessage message(String from, String to, String subject, String text, String attachmentName,
            byte[] attachment) throws Exception {
        // A session with empty properties, used only to build the message; delivery goes through
        // GreenMail, not through this session.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        // The sender's display name is the local part of the address.
        message.setFrom(new InternetAddress(from, from.substring(0, from.indexOf('@'))));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject, "UTF-8");
        // Each call moves the shared clock on by 60000 ms, so three messages built in a row carry
        // sent dates one and two minutes apart, the last one newest.
        message.setSentDate(new Date(sClock.addAndGet(60000L)));
        // Without an attachment name the message is plain text; with one it is multipart, the text
        // first and the attachment second, which is why the tests read getBodyPart(1).
        if (attachmentName == null) {
            message.setText(text, "UTF-8");
        } else {
            message.setContent(GreenMailUtil.createMultipartWithAttachment(text, attachment,
                    "application/octet-stream", attachmentName, attachmentName));
        }
        // Updates the headers that follow from the content before the message is stored.
        message.saveChanges();
        return message;
    }

    /**
     * Puts the message straight into the user's server INBOX, with no SMTP involved.
     */
    public static void deliver(String to, MimeMessage message) {
        user(to).deliver(message);
    }

    public static ImapHostManager imap() {
        return servers().greenMail().getManagers().getImapHostManager();
    }

    public static GreenMailUser user(String email) {
        return servers().greenMail().getUserManager().getUserByEmail(email);
    }

    /** The message of the user's server folder with this subject, or null. */
    public static StoredMessage serverMessage(String email, String folder, String subject) throws Exception {
        // Reads the server's own store rather than the app, and walks the folder afresh on each
        // call, so it can be polled inside await.
        for (StoredMessage message : imap().getFolder(user(email), folder).getMessages()) {
            if (subject.equals(message.getMimeMessage().getSubject())) {
                return message;
            }
        }
        return null;
    }

    /** A plain screen standing for the one that starts the screen under test. */
    public static Activity caller() {
        // setup runs the activity through create, start and resume, so it is able to start other
        // activities.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds and shows the activity that the caller has just started. */
    public static <T extends Activity> T started(Activity caller, Class<T> type) {
        // Robolectric hands out each recorded start once, so each call consumes the oldest intent
        // not yet taken.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the very intent the app made, so the extras reach the screen as they would in
        // a real start.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the screen posted to the main looper while starting, before the test touches
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The text of the last toast shown (the app's toasts show a TextView), or null. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /** Waits for the condition, running what the app posts to the main looper meanwhile. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS);
        while (true) {
            // Idled before each check so callbacks the app posted to the main thread have run by
            // the time the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so the condition always gets a last try before the
            // deadline fails the test.
            assertTrue("never got: " + what, System.currentTimeMillis() < end);
            // 50 ms between polls lets the app's worker threads progress without a busy loop.
            Thread.sleep(50);
        }
    }

    /** Waits for the first answer of a MailManager callback; a failure fails the test. */
    public static class Result<T> implements MailUpdateCallback<T> {
        /**
         * Only the first answer ends the wait; a later one can still overwrite the fields.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * volatile because the callback thread writes these fields and the test thread reads them
         * after the latch opens.
         */
        private volatile T mValue;
        private volatile String mError;

        @Override
        public void onSuccess(T result) {
            mValue = result;
            mDone.countDown();
        }

        @Override
        public void onFailure(String errorCode, String errorMsg) {
            mError = errorCode + " " + errorMsg;
            mDone.countDown();
        }

        /**
         * Intermediate updates and refreshes are ignored; only the final success or failure
         * counts.
         */
        @Override
        public void onUpdate(int newMailCount) {
        }

        @Override
        public void onRefresh(T result) {
        }

        public T await() throws InterruptedException {
            assertTrue("no answer", mDone.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));
            // A reported failure fails the test, with its code and message as the assertion text;
            // a null error passes.
            assertNull(mError, mError);
            return mValue;
        }
    }

    /**
     * Wraps a Result for calls that take a MailProgressCallback, dropping progress and keeping
     * only the final answer.
     */
    public static final class Progress<T> extends MailProgressCallback<T> {
        private final Result<T> mResult = new Result<T>();

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onSuccess(T result) {
            mResult.onSuccess(result);
        }

        @Override
        public void onFailure(String errorCode, String errorMsg) {
            mResult.onFailure(errorCode, errorMsg);
        }

        public T await() throws InterruptedException {
            return mResult.await();
        }
    }
}
