/*
 * Tests pages reached from the settings screens; alice is signed in before each test and all
 * screens are destroyed after it. host puts settings fragments in a bare activity, a click on a
 * row starts a DispalyFragmentActivity that page takes, and fragment reads the fragment that page
 * shows. Results that other screens would send, from the photo picker and the crop screen, are fed
 * back with receiveResult. What the app sends out is read on the servers: the mail server, the
 * account server and the object store. accountSettings must run before backToTheTab, which reuses
 * the main window that accountSettings stored.
 */
package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.await;
import static net.cynefen.ares.mail.StandInMail.latestToast;
import static net.cynefen.ares.mail.StandInMail.servers;
import static net.cynefen.ares.mail.StandInMail.signIn;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.SettingsScreens.fragment;
import static net.cynefen.ui.SettingsScreens.host;
import static net.cynefen.ui.SettingsScreens.page;
import static net.cynefen.ui.SettingsScreens.start;
import static net.cynefen.ui.SettingsScreens.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.github.angads25.filepicker.model.FileListItem;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import net.cynefen.R;
import net.cynefen.ares.chat.ChatManager;
import net.cynefen.ares.framework.util.PathUtil;
import net.cynefen.imgaddition.PhotoReveal;
import net.cynefen.photopicker.PhotoPickActivity;
import net.cynefen.photopicker.entity.Photo;
import net.cynefen.ui.activity.DispalyFragmentActivity;
import net.cynefen.ui.activity.EdittextActivity;
import net.cynefen.ui.activity.MainActivity;
import net.cynefen.ui.fragment.FristGuidePageFragment;
import net.cynefen.ui.fragment.SecondGuidePageFragment;
import net.cynefen.ui.fragment.SettingFragment;
import net.cynefen.ui.fragment.ThirdGuidePageFragment;
import net.cynefen.ui.fragment.WebViewFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Feedback, the web page, the file manager, the nickname and the guide pages, for alice. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * mApp is set before each test; mMain is set only by accountSettings.
     */
    private Application mApp;
    private MainActivity mMain;

    /** The OSS client, which the photo goes to, is made as the application starts. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Alice signs in before each test, so every page sees her account.
        signIn(mApp, ALICE, "alice-pass");
    }

    @After
    public void tearDown() {
        SettingsScreens.destroyScreens();
    }

    @Test
    public void feedback_anEmptyTextIsRefused_theTextPhotoAndLogsGoByMail() throws Exception {
        FragmentActivity tabs = host(new SettingFragment());
        click(tabs.findViewById(R.id.layout_setting_feedback));
        DispalyFragmentActivity feedback = page(tabs);
        ((EditText) feedback.findViewById(R.id.editText)).setText("   ");
        // Text of three spaces is refused with the empty-feedback toast, so spaces alone count as
        // empty.
        click(feedback.findViewById(R.id.textView_sure));
        awaitToast(mApp.getString(R.string.feedback_empty));

        File picture = new File(mApp.getCacheDir(), "screen.png");
        // A few bytes under the name screen.png are enough, because only the attachment's file
        // name is checked.
        FileUtils.writeByteArrayToFile(picture, new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        PhotoReveal photos = (PhotoReveal) feedback.findViewById(R.id.ir_image_reveal);
        // The reveal's first child starts the photo picker for a result, with a limit of six
        // photos.
        click(photos.getChildAt(0));
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(PhotoPickActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(6, pick.intent.getIntExtra(PhotoPickActivity.ACTION_MAX_SELECTED_LIMIT, 0));
        ArrayList<Photo> picked = new ArrayList<>();
        picked.add(new Photo(picture.getPath()));
        // The picker's answer is fed back as a list of Photo under SELECTED_PHOTOS, after which
        // the reveal holds two children.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("SELECTED_PHOTOS", picked));
        assertEquals(2, photos.getChildCount());

        ((EditText) feedback.findViewById(R.id.editText)).setText("The list scrolls slowly");
        click(feedback.findViewById(R.id.textView_sure));
        // the mail that support got, and its copy in the sender's Sent
        await("the feedback mail", () -> servers().greenMail().getReceivedMessagesForDomain("mailapp.example").length == 2);
        // The first received message is the one checked for the support address, the subject and
        // the attachment.
        MimeMessage mail = servers().greenMail().getReceivedMessagesForDomain("mailapp.example")[0];
        assertEquals("support@mailapp.example", mail.getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        assertEquals(mApp.getString(R.string.feedback_subject), mail.getSubject());
        String parts = "";
        Multipart body = (Multipart) mail.getContent();
        for (int i = 0; i < body.getCount(); i++) {
            // Each part's file name is joined with a space after it; a text part without a name
            // adds null, which does not disturb the check.
            parts += body.getBodyPart(i).getFileName() + " ";
        }
        assertTrue(parts, parts.contains("screen.png"));
        // Once the mail is sent, the page finishes itself.
        await("the page closed", feedback::isFinishing);
    }

    @Test
    public void webPage_fromTheChatAndTheRecommendRow_otherLinksGoToTheirApps() throws Exception {
        ChatManager.getInstance().showWebViewActivity("http://www.example.org/news");
        // The intent is seen on the application's shadow, so it was started outside an activity,
        // and Android requires FLAG_ACTIVITY_NEW_TASK for that.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        DispalyFragmentActivity web = start(DispalyFragmentActivity.class, intent);
        WebViewFragment page = fragment(web, WebViewFragment.class);
        assertEquals("http://www.example.org/news", page.getUrl());

        // A link that the page's user taps.
        WebView view = webView((ViewGroup) page.getView());
        // The page's WebViewClient handles a mailto link: it returns true, so the WebView does not
        // load the link, and it hands the link on as an intent's data.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:bob@mail.example"));
        assertEquals("mailto:bob@mail.example", shadowOf(web).getNextStartedActivity().getDataString());
        // The tap leaves the page's own URL unchanged.
        assertEquals("http://www.example.org/news", page.getUrl());

        FragmentActivity tabs = host(new SettingFragment());
        click(tabs.findViewById(R.id.layout_setting_recommend));
        String recommend = fragment(page(tabs), WebViewFragment.class).getUrl();
        // The recommend row opens a path on the test HTTP server.
        assertEquals(servers().httpBaseUrl() + "/go/recommend", recommend);
        // the WebView draws nothing here: the page, fetched as it would fetch it
        assertTrue(IOUtils.toString(new URL(recommend), "UTF-8").contains("<title>Recommend Cynefen</title>"));
    }

    @Test
    public void privacyPage_fromAbout_isTheAppsOwnPage() throws Exception {
        FragmentActivity tabs = host(new SettingFragment());
        click(tabs.findViewById(R.id.layout_setting_about));
        DispalyFragmentActivity about = page(tabs);
        click(about.findViewById(R.id.tv_privacy_agreement));
        String url = fragment(page(about), WebViewFragment.class).getUrl();
        // The about page's privacy link opens the terms from the app's assets.
        assertEquals("file:///android_asset/xieyi.html", url);
        // the WebView draws nothing here: the page that it was given, read from the app's assets
        String terms = IOUtils.toString(mApp.getAssets().open(url.substring(url.lastIndexOf('/') + 1)), "UTF-8");
        assertTrue(terms, terms.contains("<title>Terms of Service and Privacy Policy</title>"));
    }

    @Test
    public void fileManager_browsesTheAppsFolder_andDeletesAFile() throws Exception {
        // The file manager is given both storage permissions before it is opened.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(PathUtil.getInstance().getMailChatRootDir(mApp), "Reports");
        File file = new File(folder, "q3.txt");
        // writeStringToFile creates the Reports folder as well as the file.
        FileUtils.writeStringToFile(file, "Third quarter", "UTF-8");
        FragmentActivity tabs = host(new SettingFragment());
        click(tabs.findViewById(R.id.layout_setting_manager_file));
        DispalyFragmentActivity files = page(tabs);
        ListView list = (ListView) files.findViewById(R.id.listview_file);
        int reports = row(list, "Reports");
        // The first click enters Reports; the second, found in the folder's listing, picks the
        // file, and row would throw if the listing had not changed.
        list.performItemClick(null, reports, reports);
        list.performItemClick(null, row(list, "q3.txt"), 0);
        click(files.findViewById(R.id.textView_sure));
        // Confirming the delete dialog removes the chosen file and leaves its folder in place.
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertFalse(file.exists());
        assertTrue(folder.exists());
    }

    @Test
    public void nameRow_refusesAnEmptyName_savesTheNewOneOnTheServer_andTheTabShowsIt() throws Exception {
        DispalyFragmentActivity settings = accountSettings();
        click(settings.findViewById(R.id.layout_setting_user_name));
        EdittextActivity edit = started(settings, EdittextActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.editText);
        // Two spaces are refused, and the padded name is saved trimmed, so the server, the account
        // header and the tab's nickname all show Alice Liddell.
        name.setText("  ");
        click(edit.findViewById(R.id.textView_sure));
        awaitToast(mApp.getString(R.string.nickname_can_not_be_empty));
        name.setText(" Alice Liddell ");
        click(edit.findViewById(R.id.textView_sure));
        awaitToast(mApp.getString(R.string.save_success));
        assertEquals("Alice Liddell", servers().vmail().name(ALICE));
        assertEquals("Alice Liddell", ((TextView) settings.findViewById(R.id.tv_account_name)).getText().toString());
        // The tab's nickname is read only after back has returned to the main window.
        assertEquals("Alice Liddell", ((TextView) backToTheTab(settings).findViewById(R.id.tv_account_nickname)).getText().toString());
    }

    @Test
    public void photoRow_setsAPhotoFromThePicker_onTheServer_andBothHeadersShowIt() throws Exception {
        // The gallery holds one image: the cursor has the id, bucket id, bucket name and data path
        // columns, and the provider serving it is registered under the MediaStore authority.
        MatrixCursor gallery = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
        gallery.addRow(new Object[]{1, "camera", "Camera", "/sdcard/DCIM/beach.jpg"});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PhotoPickerTest.Gallery(gallery));
        DispalyFragmentActivity settings = accountSettings();
        click(settings.findViewById(R.id.layout_setting_user_avatar));
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The second item of the avatar menu, at index 1, opens the photo picker for a result.
        menu.onItemSelected(menu, new View(mApp), 1, menu.getItems().get(1), false);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        PhotoPickActivity picker = start(PhotoPickActivity.class, pick.intent);
        final GridView grid = (GridView) picker.findViewById(net.cynefen.photopicker.R.id.img_gv);
        // The grid fills from the registered gallery, so its one cell is awaited before that
        // cell's check box is clicked.
        await("the gallery", () -> grid.getAdapter().getCount() == 1);
        click(grid.getAdapter().getView(0, null, grid).findViewById(net.cynefen.photopicker.R.id.check_img));
        click(picker.findViewById(net.cynefen.photopicker.R.id.send_tv));
        // The picker's own result intent is handed back to the settings page, which then asks for
        // a crop.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // the device's crop screen writes the square that it cut out where it was asked to
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        // The crop request names its output file in EXTRA_OUTPUT; the test writes a 240 by 240
        // JPEG there and keeps its bytes.
        File square = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "jpg", square);
        byte[] cropped = FileUtils.readFileToByteArray(square);
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        awaitToast(mApp.getString(R.string.save_success));
        // The object store must hold exactly those bytes under the key that the account server
        // records as alice's avatar.
        assertArrayEquals(cropped, servers().oss().object(servers().vmail().avatar(ALICE)));
        final ImageView header = (ImageView) settings.findViewById(R.id.img_account_avatar);
        // A GlideDrawable in the header shows that the image was loaded through Glide.
        await("the photo in the header", () -> header.getDrawable() instanceof GlideDrawable);
        // The tab's header is checked only after the main window has been resumed.
        final ImageView tabs = (ImageView) backToTheTab(settings).findViewById(R.id.img_setting_account_head);
        await("the photo in the tab's header", () -> tabs.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void guidePages_showTheirText() {
        FragmentActivity guide = host(new FristGuidePageFragment());
        // Each guide page's root view is a TextView that holds its string resource.
        assertEquals(mApp.getString(R.string.guide_page_frist), text(guide));
        assertEquals(mApp.getString(R.string.guide_page_second), text(host(new SecondGuidePageFragment())));
        assertEquals(mApp.getString(R.string.guide_page_third), text(host(new ThirdGuidePageFragment())));
    }

    /** Account settings, from the settings tab's account row. */
    private DispalyFragmentActivity accountSettings() {
        // mMain is stored here for backToTheTab to use.
        mMain = SettingsScreens.settingsTab(SettingsScreens.start(MainActivity.class, new Intent(mApp, MainActivity.class)));
        click(mMain.findViewById(R.id.layout_setting_account));
        return page(mMain);
    }

    /** Back from the page: the main window comes to the front again. */
    private MainActivity backToTheTab(Activity page) {
        // Finishing the page and then pausing and resuming the main window runs its resume path
        // again, so the tab can show changes made on the page; mMain must already be set by
        // accountSettings.
        page.finish();
        SettingsScreens.controller(mMain).pause().resume();
        return mMain;
    }

    private static void awaitToast(final String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // satisfy a later wait once another toast has followed it.
        await("the toast " + text, () -> text.equals(latestToast()));
    }

    private static WebView webView(ViewGroup group) {
        // The search is depth-first: nested groups are searched before later siblings, the first
        // WebView found in child order is returned, and null is returned if there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? webView((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(FragmentActivity host) {
        // Takes the first fragment that the host's manager lists and expects that fragment's root
        // view to be a TextView.
        return ((TextView) host.getSupportFragmentManager().getFragments().get(0).getView()).getText().toString();
    }

    private static int row(ListView list, String name) {
        // Returns the index of the first row whose file name matches; a missing row fails the test
        // with an AssertionError instead of returning -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileListItem) list.getAdapter().getItem(i)).getFilename())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
