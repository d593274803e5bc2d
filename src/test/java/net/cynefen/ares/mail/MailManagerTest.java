/*
 * Runs the mail jobs of MailManager against the ALICE account, whose servers are run by
 * StandInMail and statically imported from it. setUp signs in, fetches the manager and the
 * Account, and loads the server's folder list into mFolders, which both folder() lookups search.
 * Tests put messages straight into the server mailbox with deliver(), read them back through
 * MailManager, and for writes they poll the server state with awaitServer until it matches.
 * Asynchronous MailManager calls report to a Result or Progress, whose await() blocks and hands
 * back the delivered value, so every call in a test is awaited before the next step depends on it.
 */
package net.cynefen.ares.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.cynefen.ares.mail.StandInMail.*;

import android.content.Context;

import com.fsck.k9.mail.K9MailLib;
import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailAddress;
import net.cynefen.ares.mail.model.MailAddressBean;
import net.cynefen.ares.mail.model.MailAttachment;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.model.MailServerSetting;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The mail jobs through MailManager as the app calls it, on alice's account whose ServerConfig
 * points IMAP, SMTP and the vmail API at the stand-in servers. The mailboxes are emptied before
 * each test, and MailManager is made anew with the test's Application; its cache lives on.
 */
@RunWith(RobolectricTestRunner.class)
public class MailManagerTest {

    private Context mContext;
    private MailManager mManager;
    private Account mAccount;
    private MailAccount mMailAccount;
    /**
     * A snapshot taken in setUp; folders made later in a test are not in it.
     */
    private List<MailFolder> mFolders;

    /** alice as LoginActivity sets her up: account, server map, login check, saved settings, folders. */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // signIn gives the MailAccount that the asynchronous calls take, while the Account fetched
        // next is what login() checks.
        mMailAccount = signIn(mContext, ALICE, "alice-pass");
        mManager = MailManager.getInstance(mContext);
        mAccount = AccountManager.getInstance(mContext).getAccountByEmail(ALICE);
        Result<List<MailFolder>> folders = new Result<List<MailFolder>>();
        // Called here with true; the folder test calls it again with false and expects the same
        // number of folders.
        mManager.loadFolders(mMailAccount, true, folders);
        mFolders = folders.await();
    }

    @Test
    public void checkAccount_rightPasswordPasses_wrongOneGivesTheLoginTip() throws Exception {
        MailAccount checked = login(mManager, mAccount, false);
        assertNotNull(checked);
        assertEquals(servers().imapPort(), checked.getImapPort());
        assertEquals(servers().smtpPort(), checked.getSmtpPort());
        // The servers here run without TLS, so the checked account must report no IMAP security.
        assertEquals(MailAccount.Security.NONE, checked.getImapSecurity());

        // A new Account with the same server config but a wrong password, so only the password can
        // fail the login.
        Account wrong = new Account(mContext, ALICE);
        wrong.setPassword("not-alice-pass");
        wrong.setConfig(serverConfig());
        // A failed check returns null and leaves the user-facing tip on the manager.
        assertNull(login(mManager, wrong, false));
        assertEquals(mContext.getString(R.string.mc_error_login_auth), mManager.getCurrentLoginMainTip());
        // The server's own reply is kept for the error log.
        assertTrue(mManager.getCurrentValidateError(), mManager.getCurrentValidateError().contains("LOGIN failed"));
    }

    @Test
    public void loadFolders_mapsTheServerFoldersToTheirTypes() throws Exception {
        Map<MailFolder.Type, String> paths = new HashMap<MailFolder.Type, String>();
        for (MailFolder folder : mFolders) {
            // NORMAL folders are skipped, so the map holds one path per special type; a second
            // folder of the same type would overwrite the first.
            if (folder.getType() != MailFolder.Type.NORMAL) {
                paths.put(folder.getType(), folder.getPath());
            }
        }
        assertEquals("INBOX", paths.get(MailFolder.Type.INBOX));
        assertEquals("Sent", paths.get(MailFolder.Type.SENT));
        assertEquals("Drafts", paths.get(MailFolder.Type.DRAFT));
        assertEquals("Trash", paths.get(MailFolder.Type.TRASH));
        // For OUTBOX only its presence is checked, not its path.
        assertTrue(paths.containsKey(MailFolder.Type.OUTBOX));
        assertEquals(MailFolder.Type.NORMAL, folder("Archive").getType());
        assertEquals("Trash", mMailAccount.getTrashFolder());

        Result<List<MailFolder>> cached = new Result<List<MailFolder>>();
        mManager.loadFolders(mMailAccount, false, cached);
        assertEquals(mFolders.size(), cached.await().size());
    }

    @Test
    public void loadMails_syncsThePageThenLoadsMore() throws Exception {
        deliver(message("Sync one", "first", null, null));
        deliver(message("Sync two", "second", null, null));
        deliver(message("Sync three", "third", null, null));
        MailFolder inbox = folder(MailFolder.Type.INBOX);

        // Three messages were delivered and the page size is 2, so the page holds the two newest,
        // newest first: "Sync three", then "Sync two".
        List<Mail> page = loadMails(inbox, 2);
        assertEquals(2, page.size());
        assertEquals("Sync three", page.get(0).getSubject());
        assertEquals("Sync two", page.get(1).getSubject());
        // A message delivered without flags lists as unread.
        assertTrue(page.get(0).isUnread());

        // MailListFragment.more(): the page so far plus the account's more-window.
        List<Mail> more = loadMails(inbox, page.size() + mMailAccount.getMoreWindowSize());
        assertEquals(3, more.size());
        assertEquals("Sync one", more.get(2).getSubject());
        // The direct three-argument loadMails returns the list at once, in the same newest-first
        // order.
        assertEquals("Sync three", mManager.loadMails(mMailAccount, inbox, 3).get(0).getSubject());
    }

    @Test
    public void loadMail_readsTheTextAndTheAttachmentList() throws Exception {
        deliver(message("Report", "Hello Alice, the report is attached.", "report.txt", "figures".getBytes("UTF-8")));
        MailFolder inbox = folder(MailFolder.Type.INBOX);
        Mail listed = mail(loadMails(inbox, 20), "Report");

        Result<Mail> read = new Result<Mail>();
        // true asks for the full mail, which the checks that follow expect to be downloaded with
        // its text and attachment list.
        mManager.loadMail(mMailAccount, inbox, listed, true, read);
        Mail mail = read.await();
        assertTrue(mail.isDownloaded());
        assertTrue(mail.getPlain(), mail.getPlain().contains("Hello Alice, the report is attached."));
        assertEquals(BOB, mail.getFrom().get(0).getAddress());
        assertEquals(1, mail.getAttachmentCount());
        assertEquals(1, mail.getAttachments().size());
        assertEquals("report.txt", mail.getAttachments().get(0).getName());
        assertFalse(mail.getAttachments().get(0).isInline());
    }

    @Test
    public void loadAttachment_savesTheSentBytesOfATextAndABinaryFile() throws Exception {
        // One text file and one 40000-byte binary file; the fixed seed 7 gives the same bytes on
        // every run, and the binary content checks that no byte is altered on the way through
        // sending and downloading.
        File text = new File(mContext.getCacheDir(), "agenda.txt");
        FileUtils.writeStringToFile(text, "1. Budget\n2. Hiring\n", "UTF-8");
        byte[] data = new byte[40000];
        new Random(7).nextBytes(data);
        File binary = new File(mContext.getCacheDir(), "scan.bin");
        FileUtils.writeByteArrayToFile(binary, data);
        List<MailAddress> to = Collections.<MailAddress>singletonList(new MailAddressBean("Alice", ALICE));
        Mail sent = mManager.createMail(-1L, mMailAccount, to, new ArrayList<MailAddress>(), new ArrayList<MailAddress>(),
                "Scan", "The scan.", "<p>The scan.</p>", Arrays.asList(text, binary), null, null);
        // The mail is saved into OUTBOX before sendMail is called.
        mManager.saveMail(mMailAccount, folder(MailFolder.Type.OUTBOX), sent);
        Progress<Void> sending = new Progress<Void>();
        mManager.sendMail(Mail.Type.NORMAL, mMailAccount, sent, null, sending);
        sending.await();
        // Delivery to the server INBOX happens after sendMail returns, so the test polls the
        // server until the message appears.
        awaitServer("in the INBOX", () -> serverMessage("INBOX", "Scan") != null);
        MailFolder inbox = folder(MailFolder.Type.INBOX);
        Mail mail = mail(loadMails(inbox, 20), "Scan");

        for (MailAttachment attachment : mail.getAttachments()) {
            Progress<MailAttachment> download = new Progress<MailAttachment>();
            mManager.loadAttachment(mMailAccount, inbox, mail, attachment, download);
            // Each download is compared byte for byte with the file it came from, chosen by
            // attachment name.
            File original = attachment.getName().equals("agenda.txt") ? text : binary;
            assertArrayEquals(attachment.getName(), FileUtils.readFileToByteArray(original),
                    FileUtils.readFileToByteArray(new File(download.await().getPath())));
        }
        // Checked after the loop because an empty attachment list would let the loop pass without
        // comparing anything.
        assertEquals(2, mail.getAttachments().size());
    }

    @Test
    public void setMailsFlag_leavesALocalMailOfTheListOutOfTheServerCall() throws Exception {
        deliver(message("Flags", "flag me", null, null));
        final MailFolder inbox = folder(MailFolder.Type.INBOX);
        Mail listed = mail(loadMails(inbox, 20), "Flags");
        // This mail is saved only locally into INBOX and never exists on the server.
        Mail local = mManager.createMail(-1L, mMailAccount, new ArrayList<MailAddress>(), new ArrayList<MailAddress>(),
                new ArrayList<MailAddress>(), "Local", "only here", null, null, null, null);
        mManager.saveMail(mMailAccount, inbox, local);
        // Both mails are marked read in one call; the call must succeed and the server copy of
        // "Flags" must gain SEEN.
        setFlag(inbox, Arrays.asList(listed, local), Mail.Flag.UNREAD, false);
        awaitServerFlag("Flags", Flags.Flag.SEEN, true);
        Result<Void> deleted = new Result<Void>();
        // Removes the local mail again; true is passed as the fourth argument.
        mManager.deleteMails(mMailAccount, inbox, Collections.singletonList(local), true, deleted);
        deleted.await();
    }

    @Test
    public void saveMail_again_keepsTheFilesItHolds_andDeletesTheOnesItDropped() throws Exception {
        File keep = new File(mContext.getCacheDir(), "keep.txt");
        File drop = new File(mContext.getCacheDir(), "drop.txt");
        FileUtils.writeStringToFile(keep, "keep", "UTF-8");
        FileUtils.writeStringToFile(drop, "drop", "UTF-8");
        MailFolder drafts = folder(MailFolder.Type.DRAFT);
        Mail mail = mManager.createMail(-1L, mMailAccount, new ArrayList<MailAddress>(), new ArrayList<MailAddress>(),
                new ArrayList<MailAddress>(), "Two files", "", "", Arrays.asList(keep, drop), null, null);
        mManager.saveMail(mMailAccount, drafts, mail);
        // The paths are read from the mail's attachments after the first save, since those are the
        // files the save manages.
        File kept = new File(mail.getAttachments().get(0).getPath());
        File dropped = new File(mail.getAttachments().get(1).getPath());

        // Dropping the second attachment and saving again must keep the first file, delete the
        // second and leave one attachment when the drafts are reloaded.
        mail.getAttachments().remove(1);
        mManager.saveMail(mMailAccount, drafts, mail);
        assertTrue(kept.isFile());
        assertFalse(dropped.exists());
        assertEquals(1, mail(mManager.loadMails(mMailAccount, drafts, 20), "Two files").getAttachments().size());
    }

    @Test
    public void loadEml_writesTheMessageToTheEmlDir() throws Exception {
        deliver(message("Keep as eml", "the whole message", null, null));
        MailFolder inbox = folder(MailFolder.Type.INBOX);
        Mail mail = mail(loadMails(inbox, 20), "Keep as eml");

        Result<Void> eml = new Result<Void>();
        mManager.loadEml(mMailAccount, inbox, mail, eml);
        eml.await();
        // The eml file is named after the mail's uid and placed in K9MailLib's eml directory.
        File file = new File(K9MailLib.getEmlDir(), mail.getUid() + ".eml");
        assertTrue(file.getPath(), file.isFile());
        String text = FileUtils.readFileToString(file, "UTF-8");
        assertTrue(text.contains("Subject: Keep as eml"));
        assertTrue(text.contains("the whole message"));
    }

    @Test
    public void vmailCalls_registerAndRemoveTheAccountOnTheVmailService() throws Exception {
        // The vmail registrations are looked up by this device value.
        final String device = GlobalPreferences.getUserDevice();
        // Protocol takes its base from the default account's ServerConfig vmailapi once.
        GlobalConstants.VMAIL_BASE_URL = null;

        // The server setting fetched for the address must name the same IMAP and SMTP ports the
        // servers listen on.
        MailServerSetting setting = mManager.fetchMailServerSetting(ALICE);
        assertNotNull(setting);
        assertEquals(servers().imapPort(), setting.imap.port);
        assertEquals(servers().smtpPort(), setting.smtp.port);

        mManager.addMail(ALICE, "alice-pass");
        // Registration reaches the vmail service after addMail returns, so the registry for the
        // device is polled.
        awaitServer("registered", () -> servers().vmail().registeredMails(device).contains(ALICE));
        mManager.delMail(ALICE);
        // After delMail the device is expected to have no addresses registered at all.
        awaitServer("removed", () -> servers().vmail().registeredMails(device).isEmpty());
    }

    // --- helpers -------------------------------------------------------------------------------

    private List<Mail> loadMails(MailFolder folder, int pageSize) throws InterruptedException {
        return StandInMail.loadMails(mMailAccount, folder, pageSize);
    }

    private void setFlag(MailFolder folder, List<Mail> mails, Mail.Flag flag, boolean value) throws InterruptedException {
        Result<Void> result = new Result<Void>();
        // The result is awaited so that the flag change has been handled before the caller goes
        // on.
        mManager.setMailsFlag(mMailAccount, folder, mails, flag, value, result);
        result.await();
    }

    private MailFolder folder(MailFolder.Type type) {
        return StandInMail.folder(mFolders, type);
    }

    private MailFolder folder(String path) {
        for (MailFolder folder : mFolders) {
            if (path.equals(folder.getPath())) {
                return folder;
            }
        }
        // A missing folder fails the test with the path in the message.
        throw new AssertionError("no folder " + path);
    }

    /** A mail from bob to alice, with an attachment when a name is given. */
    private static MimeMessage message(String subject, String text, String attachmentName, byte[] attachment) throws Exception {
        return StandInMail.message(BOB, ALICE, subject, text, attachmentName, attachment);
    }

    private static void deliver(MimeMessage message) {
        StandInMail.deliver(ALICE, message);
    }

    /** The message of alice's server folder with this subject, or null. */
    private static StoredMessage serverMessage(String folder, String subject) throws Exception {
        return StandInMail.serverMessage(ALICE, folder, subject);
    }

    private static void awaitServerFlag(final String subject, final Flags.Flag flag, final boolean set) throws Exception {
        // The message must already be on the server, since serverMessage gives null when no
        // message has that subject.
        awaitServer(subject + " " + flag + " " + set, () -> serverMessage("INBOX", subject).isSet(flag) == set);
    }

    private static void awaitServer(String what, Callable<Boolean> condition) throws Exception {
        StandInMail.await(what, condition);
    }
}
