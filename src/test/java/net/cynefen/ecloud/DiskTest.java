/*
 * Exercises the cloud disk module against servers started once for the class, which supply an HTTP
 * base URL, IMAP and SMTP ports, and a folder per user that the disk serves. setUp registers a
 * fresh default account whose server map points the disk API, IMAP and SMTP at those servers, and
 * resets that folder to notes.txt plus Reports/q1.txt. The app sees the disk only through the
 * servers, while the tests change it behind the app's back by writing the folder directly. Screens
 * are built with Robolectric and driven by the helpers at the end: waitFor runs the main looper
 * until a condition holds, waitForRows and row read list rows by their name views, and the picker
 * helpers chain compose, picker and result. tearDown removes the account again.
 */
package net.cynefen.ecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.wenld.downloadutils.DownLoadStutasUtil;
import com.wenld.downloadutils.DownloadUtils;
import com.wenld.downloadutils.bean.FileInfo;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.ConfigItem;
import net.cynefen.ares.account.ServerConfig;
import net.cynefen.ares.framework.arouter.ARouterUtil;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.ui.activity.FilePickerActivity;
import net.cynefen.ares.framework.ui.fragment.FilePickerFragment;
import net.cynefen.ares.mail.MailManager;
import net.cynefen.ares.mail.StandInMail;
import net.cynefen.ares.mail.core.MailUpdateCallback;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;
import net.cynefen.ares.mail.ui.activity.MailDetailActivity;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.ui.activity.DownloadandUploadActivity;
import net.cynefen.ecloud.ui.adapter.DownListAdapter;
import net.cynefen.ecloud.ui.activity.PickdiskFileActivity;
import net.cynefen.ecloud.ui.fragment.HomeFragment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.DiskService;
import standin.StandInServers;

/**
 * The cloud disk's jobs on carol's account, whose server map names the stand-in as its disk
 * server; her disk holds notes.txt and the folder Reports with q1.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class DiskTest {

    /**
     * Every test acts as this address; the disk folder, the delivered mail and the download path
     * are all keyed on it.
     */
    private static final String CAROL = "carol@mail.example";
    /**
     * Shared by all tests: started in startServers, stopped in stopServers, and read for URLs,
     * ports, the disk folder and the mail server.
     */
    private static StandInServers sServers;

    private Context mContext;
    private Account mAccount;
    /**
     * The server-side folder of the account's disk; tests add and delete files here, and several
     * waits compare a list's row count with its number of entries.
     */
    private File mDisk;

    @BeforeClass
    public static void startServers() {
        sServers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        sServers.stop();
    }

    /** carol as login leaves her: address, password, server URL, server map, the disk module on. */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // A static field, cleared here so that a value set during an earlier test does not carry
        // into this one.
        GlobalConstants.DISK_BASE_URL = null;
        mAccount = new Account(mContext, CAROL);
        mAccount.setPassword("carol-pass");
        mAccount.setmServerUrl(sServers.httpBaseUrl());
        mAccount.setIsDiskModule("1");
        Map<String, ConfigItem> servers = new HashMap<String, ConfigItem>();
        // The disk API entry is the HTTP base URL itself; the IMAP and SMTP entries below use the
        // loopback address with the ports the servers opened.
        servers.put("diskapi", new ConfigItem(sServers.httpBaseUrl(), 0, 0));
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        servers.put("imap", new ConfigItem(host, sServers.imapPort(), 0));
        servers.put("smtp", new ConfigItem(host, sServers.smtpPort(), 0));
        ServerConfig config = ServerConfig.getCleanData();
        // The map is set on a config from getCleanData, and the config is attached to the account
        // before the account is added.
        config.SetServerConfig(servers);
        mAccount.setConfig(config);
        AccountManager.getInstance(mContext).addAccount(mAccount);
        // Added and made default, so screens that read the default account act as this one.
        AccountManager.getInstance(mContext).setDefaultAccount(mAccount);
        mDisk = sServers.disk().folderOf(CAROL);
        // Emptied first, because files written by one test (page files, film.bin, big.bin,
        // plan.txt) would otherwise change the row counts of the next.
        FileUtils.cleanDirectory(mDisk);
        FileUtils.writeStringToFile(new File(mDisk, "notes.txt"), "carol's notes", "UTF-8");
        // writeStringToFile also creates the Reports folder, so the top level holds one folder and
        // one file.
        FileUtils.writeStringToFile(new File(mDisk, "Reports/q1.txt"), "first quarter", "UTF-8");
    }

    /** The account manager outlives a test, as it does the app's process. */
    @After
    public void tearDown() {
        // Removes the account added in setUp, so that the next setUp adds it anew.
        AccountManager.getInstance(mContext).deleteAccount(mAccount);
    }

    @Test
    public void diskTab_opensAFolderAndGoesBack() throws Exception {
        HomeFragment tab = openDiskTab();
        RecyclerView list = tab.getView().findViewById(R.id.disk_pickfile_recyclerView);
        TextView title = tab.getView().findViewById(R.id.tv_disk_home_title);
        // Two rows at the top level: the folder Reports first, then notes.txt, in the order the
        // list shows them.
        assertEquals(names("Reports", "notes.txt"), waitForRows(list, 2));

        // Opening the folder replaces the rows with its content and sets the title to the folder's
        // name.
        click(row(list, "Reports"));
        assertEquals(names("q1.txt"), waitForRows(list, 1));
        assertEquals("Reports", title.getText().toString());

        // Inside a folder, onBackPressed returns true: the tab handles back by going up, and the
        // title goes back to the tab's name.
        assertTrue(tab.onBackPressed());
        assertEquals(names("Reports", "notes.txt"), waitForRows(list, 2));
        assertEquals(mContext.getString(R.string.main_tab_name_disk), title.getText().toString());
    }

    @Test
    public void diskTab_loadsTheNextPageAtTheEndOfTheList() throws Exception {
        // Files pagea.txt to pagel.txt join notes.txt and Reports, 14 entries, more than the first
        // page holds.
        for (int i = 0; i < 12; i++) {
            FileUtils.writeStringToFile(new File(mDisk, "page" + (char) ('a' + i) + ".txt"), "page", "UTF-8");
        }
        final RecyclerView list = openDiskTab().getView().findViewById(R.id.disk_pickfile_recyclerView);
        waitFor("the first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter counts one row beyond the entries shown, so a full first page is
                // PAGE_SIZE + 1 items.
                return list.getAdapter().getItemCount() == DiskService.PAGE_SIZE + 1;
            }
        });
        // Scrolling to the row after the last entry reaches the list's end, which is what asks for
        // the next page.
        list.smoothScrollToPosition(DiskService.PAGE_SIZE);
        waitFor("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All entries plus the extra row: 12 page files + notes.txt + Reports = 14, and 14
                // + 1 = 15.
                return list.getAdapter().getItemCount() == 14 + 1;
            }
        });
    }

    @Test
    public void pickDiskFiles_smallOnesComeAsAttachments_aLargeChoiceAsShareLinksInTheirOrder() throws Exception {
        MailComposeActivity compose = composeAMailOnceTheDiskTabHasLoaded();

        // A small file picked alone comes back as one attachment row in compose, which is checked
        // by its name view.
        pickDiskFile(compose, "notes.txt");
        final LinearLayout attachments = compose.findViewById(R.id.compose_attachments_ll);
        waitFor("the attachment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return attachments.getChildCount() == 1 && "notes.txt".equals(((TextView) attachments.getChildAt(0)
                        .findViewById(R.id.compose_attachment_name_tv)).getText().toString());
            }
        });

        // 6 MB of random bytes from seed 1, over the 5 MB point at which share links are used; the
        // shared download is later compared with them byte for byte.
        byte[] film = new byte[6 * 1024 * 1024];
        new Random(1).nextBytes(film);
        FileUtils.writeByteArrayToFile(new File(mDisk, "film.bin"), film);
        // Picked in this order, film.bin then notes.txt; because the choice is large, both come as
        // links written into the body rather than as attachments.
        pickDiskFile(compose, "film.bin", "notes.txt");
        String text = ((TextView) compose.findViewById(R.id.compose_content_et)).getText().toString();
        // The body must name film.bin, then its link (group 1) and, after a full-width colon, its
        // access code (group 2), then notes.txt followed by a link of its own, so one match checks
        // both links and their order.
        Matcher link = Pattern.compile("film.bin\\s+\\S+(http\\S+)\\s+\\S+?：(\\w+)\\s+\\S+notes.txt\\s+\\S+http").matcher(text);
        assertTrue(text, link.find());
        // Still one attachment, the earlier notes.txt: the large choice added none.
        assertEquals(1, attachments.getChildCount());
        // Fetches the link, passing the access code as the access_code query parameter; the body
        // must equal the bytes written to the disk.
        Response shared = new OkHttpClient().newCall(new Request.Builder()
                .url(link.group(1) + "?access_code=" + link.group(2)).build()).execute();
        assertArrayEquals(film, shared.body().bytes());
    }

    @Test
    public void pickDiskFiles_aShareLinkForAFileGoneFromTheDisk_failsWithAMessage_andTheNextSaveSendsOnlyItsOwnChoice() throws Exception {
        MailComposeActivity compose = composeAMailOnceTheDiskTabHasLoaded();
        // Only the size of this file matters, since it must pass the share-link point; its content
        // is never read.
        FileUtils.writeByteArrayToFile(new File(mDisk, "film.bin"), new byte[6 * 1024 * 1024]);

        // over 5 MB a share link is asked for; another client deletes the file after the picker listed it
        PickdiskFileActivity picker = openDiskFilePicker(compose);
        tapRows(picker, "film.bin");
        new File(mDisk, "film.bin").delete();
        picker.findViewById(R.id.tv_pickdiskfile_save).performClick();
        final String operationFailed = mContext.getString(R.string.file_fail);
        // The file is gone, so the save fails, and the failure shows as the file_fail toast.
        waitFor("the toast " + operationFailed, () -> operationFailed.equals(StandInMail.latestToast()));

        // film.bin, still shown ticked, is unticked and the small notes.txt ticked: it comes as an attachment
        tapRows(picker, "film.bin", "notes.txt");
        saveAndReturnToCompose(compose, picker);
        Intent result = shadowOf(picker).getResultIntent();
        // No share-link path in the result, so the failed first try left nothing to be sent along
        // with the second choice.
        assertNull("a share link instead of the attachment", result.getStringExtra(PickdiskFileActivity.REQUEST_CODE_DISKFILE_PICKER_PATH));
        // The first path in the array points to a local copy holding notes.txt's content.
        assertEquals("carol's notes", FileUtils.readFileToString(
                new File(result.getStringArrayExtra(PickdiskFileActivity.REQUEST_CODE_DISKFILE_PICKER)[0]), "UTF-8"));
    }

    @Test
    public void pickDiskFiles_aDownloadOfAFileGoneFromTheDisk_failsWithAMessage_andTheNextSaveSendsOnlyItsOwnChoice() throws Exception {
        FileUtils.writeStringToFile(new File(mDisk, "plan.txt"), "the plan", "UTF-8");
        // Two more small files: gone.txt is deleted after the picker has listed it, and plan.txt
        // takes its place in the second choice.
        FileUtils.writeStringToFile(new File(mDisk, "gone.txt"), "soon gone", "UTF-8");
        MailComposeActivity compose = composeAMailOnceTheDiskTabHasLoaded();

        // two small files come as one zip; another client deletes one after the picker listed it
        PickdiskFileActivity picker = openDiskFilePicker(compose);
        tapRows(picker, "gone.txt", "notes.txt");
        new File(mDisk, "gone.txt").delete();
        picker.findViewById(R.id.tv_pickdiskfile_save).performClick();
        // The failed download is reported by a toast with exactly this text, and the picker must
        // stay open.
        waitFor("the toast 文件下载失败", () -> "文件下载失败".equals(StandInMail.latestToast()));
        assertFalse(picker.isFinishing());

        // the two rows, still shown ticked, are unticked; then notes.txt and plan.txt are ticked
        tapRows(picker, "gone.txt", "notes.txt", "notes.txt", "plan.txt");
        saveAndReturnToCompose(compose, picker);
        // The result carries one path, which is a zip of the second choice.
        String[] zip = shadowOf(picker).getResultIntent().getStringArrayExtra(PickdiskFileActivity.REQUEST_CODE_DISKFILE_PICKER);
        List<String> entries = new ArrayList<String>();
        try (ZipFile files = new ZipFile(zip[0])) {
            for (ZipEntry entry : Collections.list(files.entries())) {
                entries.add(entry.getName());
            }
        }
        // Sorted, so that the assertion checks only the names: just notes.txt and plan.txt, with
        // nothing from the failed try.
        Collections.sort(entries);
        assertEquals(names("notes.txt", "plan.txt"), entries);
    }

    @Test
    public void downloadList_startsPausesResumesOpensAndDeletes() throws Exception {
        // 16 MB of random bytes from seed 2, so that the finished download can be compared byte
        // for byte.
        byte[] big = new byte[16 * 1024 * 1024];
        new Random(2).nextBytes(big);
        FileUtils.writeByteArrayToFile(new File(mDisk, "big.bin"), big);
        HomeFragment tab = openDiskTab();
        RecyclerView files = tab.getView().findViewById(R.id.disk_pickfile_recyclerView);
        // Three rows: Reports, notes.txt and big.bin.
        waitForRows(files, 3);
        // Ticks big.bin, so the transfer screen has it to download.
        row(files, "big.bin").findViewById(R.id.check_box_select).performClick();
        DownloadandUploadActivity transfers;
        final RecyclerView loading;
        final DownListAdapter adapter;
        // it starts as the page opens, and is paused before a byte comes: the disk service (whose
        // calls all take its lock) answers once the pause has landed
        synchronized (sServers.disk()) {
            transfers = openTransfers(tab);
            // Switches the transfer screen to its download list.
            transfers.findViewById(R.id.tv_downloadload_lownlist).performClick();
            loading = transfers.findViewById(R.id.liv_downlist_ing);
            adapter = (DownListAdapter) loading.getAdapter();
            waitFor("big.bin started", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits for status 2, which this test takes as started; the adapter's file
                    // info map is keyed by the file's index id.
                    return DownLoadStutasUtil.getDownLoadStatus(adapter.getFileInfoMap().get(id(adapter, "big.bin"))) == 2;
                }
            });
            downloadRow(loading, "big.bin").findViewById(R.id.btn_stop).performClick();
        }
        final ListView finished = transfers.findViewById(R.id.liv_downlist_over);
        // The download is written under the public Downloads directory, in a folder named after
        // the account's address.
        final File bigDownload = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), CAROL + "/big.bin");
        waitFor("big.bin paused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any status other than 2 counts as paused.
                return DownLoadStutasUtil.getDownLoadStatus(adapter.getFileInfoMap().get(id(adapter, "big.bin"))) != 2;
            }
        });
        // Once paused, the row offers its start button again, and the local file is shorter than
        // the source.
        assertEquals(View.VISIBLE, downloadRow(loading, "big.bin").findViewById(R.id.btn_start).getVisibility());
        assertTrue(bigDownload.length() < big.length);

        // Resume; the file must then leave the running list and appear in the finished list.
        downloadRow(loading, "big.bin").findViewById(R.id.btn_start).performClick();
        waitFor("big.bin finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the finished list has one entry and the running adapter has none.
                return finished.getCount() == 1 && adapter.getItemCount() == 0;
            }
        });
        assertArrayEquals(big, FileUtils.readFileToByteArray(bigDownload));

        // Tapping the finished entry starts a view intent whose data path ends with the account
        // folder and the file name.
        finished.performItemClick(finished.getChildAt(0), 0, 0);
        Intent view = shadowOf(transfers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/" + CAROL + "/big.bin"));

        // Deleting by swipe must remove the entry, the downloaded file and every record in
        // DownloadUtils.
        swipeToDelete(finished, 0);
        waitFor("big.bin deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished.getCount() == 0;
            }
        });
        assertFalse(bigDownload.exists());
        assertEquals(0, DownloadUtils.getAllFileInfos().size());
    }

    @Test
    public void upload_aChosenFileGoesIntoTheOpenFolder_onceByItsName() throws Exception {
        HomeFragment tab = openDiskTab();
        RecyclerView files = tab.getView().findViewById(R.id.disk_pickfile_recyclerView);
        waitForRows(files, 2);
        // Opens Reports, so the upload has to land inside that folder.
        click(row(files, "Reports"));
        waitForRows(files, 1);
        DownloadandUploadActivity transfers = openTransfers(tab);
        // The local file to upload, in external storage and outside the disk folder.
        File plan = new File(Environment.getExternalStorageDirectory(), "plan.txt");
        FileUtils.writeStringToFile(plan, "the plan", "UTF-8");
        ListView uploads = transfers.findViewById(R.id.lv_upload_list);

        // Two rounds with the same file: the first must end in file_succeed, the second in
        // file_samename, because the folder then already holds plan.txt.
        for (int state : new int[] {R.string.file_succeed, R.string.file_samename}) {
            transfers.findViewById(R.id.tv_upload_choose).performClick();
            // The choose button starts FilePickerActivity for a result; the result is fed back by
            // hand, with the file's path in a one-element array.
            ShadowActivity.IntentForResult pick = shadowOf(transfers).getNextStartedActivityForResult();
            assertEquals(FilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
            shadowOf(transfers).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().putExtra(FilePickerFragment.REQUEST_CODE_FILE_PICKER, new String[] {plan.getPath()}));
            // The newest upload is the adapter's last item, a map whose state entry holds the
            // status text on display.
            final Map<?, ?> row = (Map<?, ?>) uploads.getAdapter().getItem(uploads.getAdapter().getCount() - 1);
            final String expected = mContext.getString(state);
            waitFor(expected, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return expected.equals(row.get("state"));
                }
            });
        }
        // The file uploaded in the first round is in Reports with the content written.
        assertEquals("the plan", FileUtils.readFileToString(new File(mDisk, "Reports/plan.txt"), "UTF-8"));
    }

    @Test
    public void newFolder_isMadeInTheFolderShown_butNotByATakenName() throws Exception {
        final HomeFragment tab = openDiskTab();
        RecyclerView files = tab.getView().findViewById(R.id.disk_pickfile_recyclerView);
        waitForRows(files, 2);
        newFolder(tab, "Plans");
        // The new Plans folder is listed before Reports and notes.txt, making three rows.
        assertEquals(names("Plans", "Reports", "notes.txt"), waitForRows(files, 3));
        click(row(files, "Plans"));
        // An empty folder shows its background view instead of rows, and that view is what this
        // waits for.
        waitFor("Plans, empty", () -> tab.getView().findViewById(R.id.lin_pickdiskfile_background).getVisibility() == View.VISIBLE);
        newFolder(tab, "Drafts");
        assertEquals(names("Drafts"), waitForRows(files, 1));
        // A second Drafts in the same folder is refused with the file_samename toast, and the
        // first Drafts is still a directory on disk.
        newFolder(tab, "Drafts");
        waitFor("the refusal", () -> mContext.getString(R.string.file_samename).equals(StandInMail.latestToast()));
        assertTrue(new File(mDisk, "Plans/Drafts").isDirectory());
    }

    /** The tab's new folder control, the name typed in its dialog, confirmed. */
    private static void newFolder(HomeFragment tab, String name) {
        // Opens the input dialog; the latest dialog's edit field takes the name, and its confirm
        // button submits it.
        tab.getView().findViewById(R.id.tv_disk_home_new_folder).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.input_dialog_edit).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_confirm).performClick();
    }

    @Test
    public void mailDetail_savesAnAttachmentToTheDisk() throws Exception {
        HomeFragment tab = openDiskTab();
        // Loading the disk tab first fetches the disk token, as
        // composeAMailOnceTheDiskTabHasLoaded also does.
        waitForRows((RecyclerView) tab.getView().findViewById(R.id.disk_pickfile_recyclerView), 2);
        // 3000 random bytes from seed 3; the saved file is awaited by this length and then
        // compared by content.
        byte[] scan = new byte[3000];
        new Random(3).nextBytes(scan);
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(CAROL));
        message.setSubject("The scan");
        // A multipart message with a text part and scan.bin as an octet-stream attachment.
        message.setContent(GreenMailUtil.createMultipartWithAttachment("Attached.", scan,
                "application/octet-stream", "scan.bin", "scan.bin"));
        message.saveChanges();
        // Delivered straight into the account's GreenMail mailbox, so the IMAP login below finds
        // it.
        sServers.greenMail().getUserManager().getUserByEmail(CAROL).deliver(message);

        // as the mail list leaves MailManager when a mail is tapped
        MailManager manager = MailManager.getInstance(mContext);
        final Loaded<MailAccount> login = new Loaded<MailAccount>();
        // Login reports back through the controller; success and failure both release the Loaded
        // latch, and await fails unless a MailAccount came back.
        manager.login(mAccount, false, new MailManager.LoginProcessController() {
            @Override
            public void setImapSmtpSetting(MailAccount mailAccount) {
            }

            @Override
            public void onLoginSuccess(MailAccount mailAccount) {
                login.onSuccess(mailAccount);
            }

            @Override
            public void onLoginFail(MailAccount mailAccount) {
                login.onFailure("login", "failed");
            }
        });
        // The settings found at login are saved before getAccount reads the mail account back.
        manager.saveMailServerSetting(login.await(), mAccount);
        MailAccount mailAccount = manager.getAccount(mAccount);
        Loaded<List<MailFolder>> folders = new Loaded<List<MailFolder>>();
        // Folders must be loaded before the default INBOX folder can be looked up.
        manager.loadFolders(mailAccount, true, folders);
        folders.await();
        MailFolder inbox = manager.getDefaultFolder(mailAccount, MailFolder.Type.INBOX);
        Loaded<List<Mail>> mails = new Loaded<List<Mail>>();
        // Loads up to 20 mails; the mail delivered above is taken as the first.
        manager.loadMails(mailAccount, inbox, 20, mails);
        manager.setCurrentAccount(mailAccount);
        manager.setCurrentFolder(inbox);
        manager.setCurrentMail(mails.await().get(0));
        // The detail screen is started with nothing but the host activity, so the current account,
        // folder and mail must already be set.
        MailDetailActivity.actionMailDetail(tab.getActivity());
        // The intent started from the tab's host is built into a detail activity.
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class,
                shadowOf(tab.getActivity()).getNextStartedActivity()).setup().get();

        // the first tap downloads the attachment, the second offers what to do with it
        final View attachment = detail.findViewById(R.id.attachment_action_iv);
        attachment.performClick();
        waitFor("the attachment downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counted as downloaded once the hint in the attachment's parent row becomes
                // visible.
                return ((View) attachment.getParent()).findViewById(R.id.already_download_hint_tv).getVisibility() == View.VISIBLE;
            }
        });
        attachment.performClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The fourth menu item must carry the save-to-disk label before it is chosen.
        assertEquals(mContext.getString(R.string.mc_mail_popwin_item_disk), menu.getItems().get(3).toString());
        // Selects the item directly through the dialog's item handler.
        menu.onItemSelected(menu, attachment, 3, menu.getItems().get(3), false);
        final File saved = new File(mDisk, "scan.bin");
        waitFor("scan.bin on the disk", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The length reaching 3000 marks the save as complete; the content is compared
                // after that.
                return saved.length() == 3000;
            }
        });
        assertArrayEquals(scan, FileUtils.readFileToByteArray(saved));
    }

    /** A MailManager answer, awaited. */
    private static final class Loaded<T> implements MailUpdateCallback<T> {
        /**
         * Counted down once, by either onSuccess or onFailure, so await returns in both cases.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Volatile, so that a value set by a callback on another thread is seen by await.
         */
        private volatile T mValue;

        @Override
        public void onSuccess(T value) {
            mValue = value;
            mDone.countDown();
        }

        @Override
        public void onFailure(String code, String message) {
            // A failure leaves mValue null, so await fails at assertNotNull instead of waiting out
            // the 60 seconds.
            mDone.countDown();
        }

        @Override
        public void onUpdate(int newMailCount) {
        }

        @Override
        public void onRefresh(T value) {
        }

        T await() throws Exception {
            // Fails after 60 seconds with no answer, and also when the answer carries no value.
            assertTrue(mDone.await(60, TimeUnit.SECONDS));
            assertNotNull(mValue);
            return mValue;
        }
    }

    /**
     * Index id of the adapter entry whose storage name matches, or null if no entry has that name.
     */
    private static String id(DownListAdapter adapter, String name) {
        for (FileList.DataBean file : adapter.getData()) {
            if (name.equals(file.getStorage_name())) {
                return file.getIndex_id();
            }
        }
        return null;
    }

    /**
     * Searches only the rows currently laid out as children, by their tv_item_pdfthree text; a
     * missing name fails the test.
     */
    private static View downloadRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_item_pdfthree);
            if (name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no download row " + name);
    }

    /** Swipes the row left to uncover its delete button, then taps the button. */
    private static void swipeToDelete(ListView list, int position) {
        View row = list.getChildAt(position);
        // Vertical middle of the row: with top 100 and height 80, y = 100 + 40 = 140.
        float y = row.getTop() + row.getHeight() / 2f;
        // 5 px inside the right edge, where the swipe starts and where the uncovered button is
        // tapped afterwards.
        float right = list.getWidth() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, y, 0));
        // Drags 300 px to the left, with event times 0, 10 and 20 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, right - 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, right - 300, y, 0));
        // Advances the main looper by 500 ms so the row finishes opening before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A down and an up at the right edge tap the delete button that is now uncovered.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, right, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, right, y, 0));
    }

    /** The disk tab once loaded (it fetches the disk token the picker uses), then a new mail. */
    private MailComposeActivity composeAMailOnceTheDiskTabHasLoaded() throws Exception {
        // Waits until the tab shows one row per top-level entry, counted from the disk folder
        // itself.
        waitForRows((RecyclerView) openDiskTab().getView().findViewById(R.id.disk_pickfile_recyclerView), mDisk.list().length);
        // Starts compose for a new normal mail with every optional argument empty; the started
        // intent is taken from the application's shadow and built into an activity.
        MailComposeActivity.actionStart(mContext, -1L, Mail.Type.NORMAL, null, null, null, null, null, null, null, -1L, null);
        return Robolectric.buildActivity(MailComposeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** Add attachment, "Disk file", tick the files on the picker, save, and back to compose. */
    private void pickDiskFile(MailComposeActivity compose, String... names) throws Exception {
        PickdiskFileActivity picker = openDiskFilePicker(compose);
        tapRows(picker, names);
        saveAndReturnToCompose(compose, picker);
    }

    /** Add attachment, "Disk file": the picker, once it lists the disk's top folder. */
    private PickdiskFileActivity openDiskFilePicker(MailComposeActivity compose) throws Exception {
        compose.findViewById(R.id.compose_add_attachment_tv).performClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Add attachment opens a menu; item 1 is chosen through the dialog's item handler.
        menu.onItemSelected(menu, new View(compose), 1, menu.getItems().get(1), false);
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        // Built from the intent that compose started for a result, so the result can later be
        // routed back with that same intent.
        PickdiskFileActivity picker = Robolectric.buildActivity(PickdiskFileActivity.class, pick.intent).setup().get();
        // The listing must match the number of top-level entries in the disk folder at this
        // moment.
        waitForRows((RecyclerView) picker.findViewById(R.id.disk_pickfile_recyclerView), mDisk.list().length);
        return picker;
    }

    /** A tap on each named row of the picker: it ticks a row shown unticked, and unticks one shown ticked. */
    private static void tapRows(PickdiskFileActivity picker, String... names) {
        RecyclerView list = picker.findViewById(R.id.disk_pickfile_recyclerView);
        for (String name : names) {
            click(row(list, name));
        }
    }

    /** The picker's save, and once the picker is done, its result handed to compose. */
    private static void saveAndReturnToCompose(MailComposeActivity compose, final PickdiskFileActivity picker) throws Exception {
        picker.findViewById(R.id.tv_pickdiskfile_save).performClick();
        waitFor("the picker's result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picker finishing is taken as its result having been set.
                return picker.isFinishing();
            }
        });
        // Passes the picker's result code and intent to compose, matched by the picker's own start
        // intent.
        shadowOf(compose).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The tab's transfer button and the screen it opens. */
    private static DownloadandUploadActivity openTransfers(HomeFragment tab) throws Exception {
        tab.getView().findViewById(R.id.tv_disk_home_transfer).performClick();
        final ShadowActivity host = shadowOf(tab.getActivity());
        waitFor("the transfer screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek rather than get, so the intent is still there for getNextStartedActivity
                // below.
                return host.peekNextStartedActivity() != null;
            }
        });
        return Robolectric.buildActivity(DownloadandUploadActivity.class, host.getNextStartedActivity()).setup().get();
    }

    /** The DISK tab, as MainTab makes it, in a window of its own. */
    private HomeFragment openDiskTab() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The fragment comes from ARouter's DISK_HOME route.
        HomeFragment tab = (HomeFragment) ARouter.getInstance().build(ARouterUtil.DISK_HOME).navigation();
        // commitNow attaches the fragment synchronously, so getView is ready when this method
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab;
    }

    /**
     * A plain list of the given names, for assertEquals against the row names read from a list.
     */
    private static List<String> names(String... names) {
        List<String> list = new ArrayList<String>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    /** The names on the list's rows once it shows this many. */
    public static List<String> waitForRows(final RecyclerView list, final int count) throws Exception {
        final List<String> names = new ArrayList<String>();
        waitFor("a list of " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cleared on each pass, so the list holds only the latest reading, and that
                // reading is what the caller gets.
                names.clear();
                for (int i = 0; i < list.getChildCount(); i++) {
                    // A row carries its name in one of two views; a row with neither view is not
                    // counted.
                    TextView name = list.getChildAt(i).findViewById(R.id.tv_main_name);
                    if (name == null) {
                        name = list.getChildAt(i).findViewById(R.id.tv_pickfile_name);
                    }
                    if (name != null) {
                        names.add(name.getText().toString());
                    }
                }
                // Must match exactly: a list still showing more or fewer named rows keeps the wait
                // going.
                return names.size() == count;
            }
        });
        return names;
    }

    public static View row(RecyclerView list, String name) {
        // Looks names up the same way waitForRows does, over laid-out children only, and fails if
        // no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.tv_main_name);
            if (text == null) {
                text = row.findViewById(R.id.tv_pickfile_name);
            }
            if (text != null && name.equals(text.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A list row is clicked on its first child, where the adapters listen. */
    public static void click(View row) {
        ((ViewGroup) row).getChildAt(0).performClick();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A deadline of 60 seconds in real time, checked after each pass that fails.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Each pass advances the main looper's clock by 50 ms, running posted and delayed
            // work, before the condition is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // A short real sleep gives background threads such as network calls and downloads time
            // to progress between passes.
            Thread.sleep(20);
        }
    }
}
