/*
 * Drives the photo picker in Robolectric against a fake media store. picker() fills a MatrixCursor
 * with image rows and registers Gallery as the provider for the media store authority. A fragment
 * in a plain host activity then asks for the picker, and the recorded intent is started. The tests
 * click through the folder list, the photo grid, the check boxes and the pager, and read the
 * result intent the picker sets as it finishes. Screens started through SettingsScreens stay in
 * its static list until tearDown destroys them, so each test starts with none open.
 */
package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.latestToast;
import static net.cynefen.ui.SettingsScreens.click;
import static net.cynefen.ui.SettingsScreens.controller;
import static net.cynefen.ui.SettingsScreens.host;
import static net.cynefen.ui.SettingsScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.cynefen.photopicker.PhotoPick;
import net.cynefen.photopicker.PhotoPickActivity;
import net.cynefen.photopicker.R;
import net.cynefen.photopicker.entity.Photo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The photo picker as the chat's screen opens it: two at most, with the full image box. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    @After
    public void tearDown() {
        // Destroys every activity that SettingsScreens.start opened in this test and empties its
        // list, so the next test cannot find these screens.
        SettingsScreens.destroyScreens();
    }

    @Test
    public void folders_grid_limit_pager_andTheFullImage() throws Exception {
        PhotoPickActivity picker = picker(new Object[]{1, "camera", "Camera", "/sdcard/DCIM/beach.jpg"},
                new Object[]{2, "camera", "Camera", "/sdcard/DCIM/dunes.jpg"},
                new Object[]{3, "shots", "Screenshots", "/sdcard/Pictures/inbox.png"});

        GridView grid = (GridView) picker.findViewById(R.id.img_gv);
        // Before a folder is chosen the grid holds every photo of the store, three here.
        assertEquals(3, grid.getAdapter().getCount());
        click(picker.findViewById(R.id.directories_btn));
        ListView folders = (ListView) picker.findViewById(R.id.directories_lv);
        // The list has one row more than there are folders: the asserts show that position 1 is
        // Camera and position 2 is Screenshots, so position 0 is not one of the two folders.
        assertEquals(3, folders.getAdapter().getCount());
        // Choosing Screenshots renames the folder button and leaves its single photo in the grid.
        folders.performItemClick(null, 2, 2);
        assertEquals("Screenshots", ((TextView) picker.findViewById(R.id.directories_btn)).getText().toString());
        assertEquals(1, grid.getAdapter().getCount());
        folders.performItemClick(null, 1, 1);
        assertEquals(2, grid.getAdapter().getCount());

        // Checking both Camera photos reaches the limit of two; the test relies on a freshly made
        // row from the adapter acting on the photo at that position.
        click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.check_img));
        click(grid.getAdapter().getView(1, null, grid).findViewById(R.id.check_img));
        folders.performItemClick(null, 2, 2);
        // The third check, made in another folder, is refused: the limit toast names 2 and the
        // count stays at 2, so the limit counts across folders.
        click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.check_img));
        assertEquals(picker.getString(R.string.photo_pick_limit_hint, 2), latestToast());
        assertEquals(2, picker.selectedPhotoCount());

        folders.performItemClick(null, 1, 1);
        // Unchecking dunes.jpg in Camera leaves beach.jpg the only selection.
        click(grid.getAdapter().getView(1, null, grid).findViewById(R.id.check_img));
        // Tapping the image itself, not its check box, opens the pager; tv_original_img then ticks
        // the full image box, and send_tv closes the picker with its result.
        click(grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_photo));
        assertNotNull(picker.findViewById(R.id.vp_photos));
        click(picker.findViewById(R.id.tv_original_img));
        click(picker.findViewById(R.id.send_tv));
        assertTrue(picker.isFinishing());
        // The result carries the selection as a serializable list under "SELECTED_PHOTOS"; its one
        // photo, with the pager's full-image flag set, shows that the choice made in the pager
        // reached it.
        List<Photo> photos = (List<Photo>) shadowOf(picker).getResultIntent().getSerializableExtra("SELECTED_PHOTOS");
        assertEquals(1, photos.size());
        assertEquals("/sdcard/DCIM/beach.jpg", photos.get(0).getPath());
        assertTrue(photos.get(0).isFullImage());
    }

    @Test
    public void folders_stay_whenThePickerComesBackFromTheBackground() throws Exception {
        PhotoPickActivity picker = picker(new Object[]{1, "camera", "Camera", "/sdcard/DCIM/beach.jpg"},
                new Object[]{2, "shots", "Screenshots", "/sdcard/Pictures/inbox.png"});
        GridView grid = (GridView) picker.findViewById(R.id.img_gv);
        assertEquals(2, grid.getAdapter().getCount());

        // Takes the picker to the background and back; idling the main looper lets work posted on
        // resume run before the asserts.
        controller(picker).pause().stop();
        controller(picker).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Both photos are still in the grid, and the folder list still has its extra row plus the
        // two folders, three in all.
        assertEquals(2, grid.getAdapter().getCount());
        click(picker.findViewById(R.id.directories_btn));
        assertEquals(3, ((ListView) picker.findViewById(R.id.directories_lv)).getAdapter().getCount());
    }

    /** The chat's screen opens the picker, two at most, on a media store of these photos (id, folder id, folder, path). */
    private static PhotoPickActivity picker(Object[]... photos) {
        // The column order matches the Object arrays: id, folder id, folder name, path.
        MatrixCursor gallery = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
        for (Object[] photo : photos) {
            gallery.addRow(photo);
        }
        // Registers the provider under the media store's authority, so the picker's queries on
        // that authority reach Gallery.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery(gallery));
        Fragment chat = new Fragment();
        Activity caller = host(chat);
        // Robolectric only records the start on the host activity, so the next line takes the
        // intent from the host and starts the picker from it.
        PhotoPick.trigerPhotoPicker(chat, 3, 2, true);
        return start(PhotoPickActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    /** The device's media store, as far as the photo picker asks it (the chat's tests use it too). */
    public static class Gallery extends ContentProvider {
        private final Cursor mImages;

        public Gallery(Cursor images) {
            mImages = images;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Hands back the one cursor it was given, the same object each time, for the external
            // images URI, and null for every other URI.
            return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? mImages : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing: insert returns null and the other two
            // report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
