/*
 * Queries the external image store through a CursorLoader, newest first, and groups the rows into
 * PhotoDirectory objects keyed by bucket id. Each photo goes into its bucket and also into a
 * leading all-pictures directory with an empty id. Buckets keep the order in which the cursor
 * first shows them, so the folder of the newest picture follows the all-pictures entry. Every
 * finished load hands the callback a freshly built list.
 */
package net.cynefen.photopicker.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.cynefen.photopicker.R;
import net.cynefen.photopicker.entity.Photo;
import net.cynefen.photopicker.entity.PhotoDirectory;

/**
 * Reads the pictures of the media store in the background, grouped by folder. The first
 * directory always holds all pictures, so the list is never empty.
 */
public class MediaStoreHelper {

    /**
     * These are the columns the cursor returns; every column that getColumnIndexOrThrow asks for
     * below must be listed here, or it throws.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA};

    /**
     * Starts loading; the callback gets the directories on the main thread once the activity has
     * started.
     */
    public static void getPhotoDirs(final FragmentActivity activity, Bundle args, final PhotosResultCallback resultCallback) {
        // Loader id 0 is fixed: if the activity already has that loader, it is reused and the args
        // are not used to build a new one.
        activity.getSupportLoaderManager().initLoader(0, args, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
                return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                        null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                PhotoDirectory all = new PhotoDirectory("", activity.getString(R.string.all_image));
                Map<String, PhotoDirectory> directories = new LinkedHashMap<>();
                // The loader may deliver a cursor that was already read; rewinding to before the
                // first row makes the loop read every row each time.
                if (cursor != null) cursor.moveToPosition(-1);
                while (cursor != null && cursor.moveToNext()) {
                    String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                    Photo photo = new Photo(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                    PhotoDirectory directory = directories.get(bucketId);
                    if (directory == null) {
                        directory = new PhotoDirectory(bucketId, cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                        directories.put(bucketId, directory);
                    }
                    directory.getPhotos().add(photo);
                    all.getPhotos().add(photo);
                }
                // Example: rows from buckets A, B, A give [all(3), A(2), B(1)]; a null or empty
                // cursor gives just [all(0)].
                List<PhotoDirectory> result = new ArrayList<>();
                result.add(all);
                result.addAll(directories.values());
                resultCallback.onResultCallback(result);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> directories);
    }
}
