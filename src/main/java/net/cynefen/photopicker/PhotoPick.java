/*
 * Static entry points that start `PhotoPickActivity` for a result, from either an activity or a
 * support fragment. The optional selection limit and original-size flag travel as intent extras,
 * which the activity reads in its `onCreate`. The chosen photos come back in the result intent
 * under `PICK_PHOTO_EXTRA_PHOTOS`.
 */
package net.cynefen.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class PhotoPick {
    public static final String PICK_PHOTO_EXTRA_PHOTOS = "SELECTED_PHOTOS";
    public static final int PICK_PHOTO_REQUEST_CODE = 666;

    public static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    /**
     * Without the limit extra, the activity falls back to `DEFAULT_MAX_SELECTED_LIMIT`, which is
     * 6.
     */
    public static void trigerPhotoPicker(Activity activity, int code) {
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        activity.startActivityForResult(intent, code);
    }

    public static void trigerPhotoPicker(Activity activity, int code, int maxSelectedLimit) {
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        intent.putExtra(PhotoPickActivity.ACTION_MAX_SELECTED_LIMIT, maxSelectedLimit);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Started through the fragment, so the result is delivered to that fragment's
     * `onActivityResult`.
     */
    public static void trigerPhotoPicker(Fragment fragment, int code, int maxSelectedLimit) {
        Intent intent = new Intent(fragment.getContext(), PhotoPickActivity.class);
        intent.putExtra(PhotoPickActivity.ACTION_MAX_SELECTED_LIMIT, maxSelectedLimit);
        fragment.startActivityForResult(intent, code);
    }

    /**
     * When the flag is true, the pager shows the original-size toggle with the file size; it
     * defaults to false.
     */
    public static void trigerPhotoPicker(Fragment fragment, int code, int maxSelectedLimit, boolean isShowFullImageCheckbox) {
        Intent intent = new Intent(fragment.getContext(), PhotoPickActivity.class);
        intent.putExtra(PhotoPickActivity.ACTION_MAX_SELECTED_LIMIT, maxSelectedLimit);
        intent.putExtra(PhotoPickActivity.IS_SHOW_FULL_IMAGE_CHECKBOX, isShowFullImageCheckbox);
        fragment.startActivityForResult(intent, code);
    }
}
