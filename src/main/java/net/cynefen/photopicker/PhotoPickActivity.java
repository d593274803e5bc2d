/*
 * Hosts the grid and pager fragments in one container and owns the selection list they both
 * display. The limit and the original-size flag are kept in static fields, which the fragments
 * read directly. The fragments call back into this activity to toggle, preview and send photos.
 * Each change is pushed back to whichever fragment references are still held, and the result is
 * returned as a serializable list in the intent.
 */
package net.cynefen.photopicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import net.cynefen.photopicker.entity.Photo;
import net.cynefen.uitools.ToastUtil;

public class PhotoPickActivity extends FragmentActivity {

    /**
     * Keeps photos in the order they were added. The `contains` checks, which rely on
     * `Photo.equals`, keep the same photo from being added twice.
     */
    ArrayList<Photo> selectedPhotoList;

    public static final int DEFAULT_MAX_SELECTED_LIMIT = 6;
    public static final String ACTION_MAX_SELECTED_LIMIT = "max_selected_limit";
    public static final String IS_SHOW_FULL_IMAGE_CHECKBOX = "is_show_full_image_checkbox";
    private static final String BUNDLE_KEY_SELECTED_PATHS = "BUNDLE_KEY_SELECTED_PATHS";
    private static final String GRID_PICK_FRAGMENT = "GRID_PICK_FRAGMENT";
    private static final String PAGER_PICK_FRAGMENT = "PAGER_PICK_FRAGMENT";
    /**
     * Static so both fragments can read it without a reference to this activity. It is rewritten
     * on every `onCreate`.
     */
    public static int maxSelectedLimit;
    public static boolean mIsShowFullImageCheckbox;

    private GridPickFragment gridPickFragment;
    private PagerPickFragment pagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedPhotoList = new ArrayList<>();
        setContentView(R.layout.photopick_main_activity);
        maxSelectedLimit = getIntent().getIntExtra(ACTION_MAX_SELECTED_LIMIT, DEFAULT_MAX_SELECTED_LIMIT);
        mIsShowFullImageCheckbox = getIntent().getBooleanExtra(IS_SHOW_FULL_IMAGE_CHECKBOX, false);

        // After recreation the fragment manager already holds the grid under its tag, so a new one
        // is created only when none is found. The pending transaction is executed at once so the
        // fragment is attached before anything uses it.
        setGridPickFragment((GridPickFragment) getSupportFragmentManager().findFragmentByTag(GRID_PICK_FRAGMENT));
        if (getGridPickFragment() == null) {
            setGridPickFragment(new GridPickFragment());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, getGridPickFragment(), GRID_PICK_FRAGMENT).commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Saved values override the intent extras, and the fragment references are re-read from
        // the bundle where `onSaveInstanceState` stored them.
        if (savedInstanceState != null) {
            selectedPhotoList = (ArrayList<Photo>) savedInstanceState.getSerializable(BUNDLE_KEY_SELECTED_PATHS);
            maxSelectedLimit = savedInstanceState.getInt(ACTION_MAX_SELECTED_LIMIT);
            mIsShowFullImageCheckbox = savedInstanceState.getBoolean(IS_SHOW_FULL_IMAGE_CHECKBOX);
            gridPickFragment = (GridPickFragment) getSupportFragmentManager().getFragment(savedInstanceState, GRID_PICK_FRAGMENT);
            pagerFragment = (PagerPickFragment) getSupportFragmentManager().getFragment(savedInstanceState, PAGER_PICK_FRAGMENT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_KEY_SELECTED_PATHS, selectedPhotoList);
        outState.putInt(ACTION_MAX_SELECTED_LIMIT, maxSelectedLimit);
        outState.putBoolean(IS_SHOW_FULL_IMAGE_CHECKBOX, mIsShowFullImageCheckbox);
        // `putFragment` stores a reference that `getFragment` can resolve after recreation, and
        // only for fragments still held.
        if (gridPickFragment != null) {
            getSupportFragmentManager().putFragment(outState, GRID_PICK_FRAGMENT, gridPickFragment);
        }
        if (pagerFragment != null) {
            getSupportFragmentManager().putFragment(outState, PAGER_PICK_FRAGMENT, pagerFragment);
        }
    }

    /**
     * Opens the pager on a copy of the current directory's photos, starting at the tapped
     * position. It goes on the back stack, so Back returns to the grid.
     */
    public void addPhotoPagerFragment(int index) {
        ArrayList<Photo> curPageImgPaths = new ArrayList<>();
        curPageImgPaths.addAll(getGridPickFragment().getCurPhotoPaths());

        setPagerFragment(PagerPickFragment.newInstance(this, curPageImgPaths, index));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, getPagerFragment(), PAGER_PICK_FRAGMENT)
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * The pager gets a copy of the selection taken now, so deselecting a photo while previewing
     * does not remove its page.
     */
    public void previewSelectedPhotos() {
        ArrayList<Photo> tempSelectedPhotoPaths = new ArrayList<>();
        tempSelectedPhotoPaths.addAll(selectedPhotoList);

        setPagerFragment(PagerPickFragment.newInstance(this, tempSelectedPhotoPaths, 0));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, getPagerFragment(), PAGER_PICK_FRAGMENT)
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void popBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            // The reference is cleared so later selection changes no longer notify the removed
            // pager.
            setPagerFragment(null);
        }
    }

    /**
     * Back closes the pager first, then the directory popup, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            setPagerFragment(null);
        } else if (getGridPickFragment() != null && getGridPickFragment().directoryPopWinShowing()) {
            getGridPickFragment().toggleDirectoryPopupWindow();
        } else {
            super.onBackPressed();
        }
    }

    public int selectedPhotoCount() {
        return selectedPhotoList.size();
    }

    /**
     * Removing a photo also clears its original-size flag. Adding is refused with a toast once the
     * limit is reached: with a limit of 6 and 6 selected, a seventh is not added. Both fragments
     * are then refreshed if held.
     */
    public void toggleSelected(Photo photo) {
        if (selectedPhotoList.contains(photo)) {
            if (photo.isFullImage()) {
                photo.setFullImage(false);
            }
            selectedPhotoList.remove(photo);
        } else {
            if (selectedPhotoList.size() >= maxSelectedLimit) {
                ToastUtil.showToast(this, String.format(getString(R.string.photo_pick_limit_hint), maxSelectedLimit));
            } else {
                selectedPhotoList.add(photo);
            }
        }

        if (getGridPickFragment() != null) {
            getGridPickFragment().notifySelectedPhotoChanged();
        }

        if (getPagerFragment() != null) {
            getPagerFragment().notifySelectedPhotoChanged();
        }
    }

    /**
     * For a photo already selected, this flips the flag on every selected entry with the same
     * path. Otherwise it sets the flag on the given photo and selects it through `toggleSelected`,
     * which also refreshes the grid; if the limit is already reached, the photo stays unselected
     * with the flag set.
     */
    public void fullImageSelected(Photo photo) {
        if (selectedPhotoList.contains(photo)) {
            for (Photo p : selectedPhotoList) {
                if (p.getPath().equals(photo.getPath())) {
                    if (p.isFullImage()) {
                        p.setFullImage(false);
                    } else {
                        p.setFullImage(true);
                    }
                }
            }
        } else {
            photo.setFullImage(true);
            toggleSelected(photo);
        }

        if (getPagerFragment() != null) {
            getPagerFragment().notifySelectedPhotoChanged();
        }
    }

    /**
     * `ArrayList` of `Photo` is put as a `Serializable` extra under the key callers read.
     */
    public void sendSelectedPhotos() {
        Intent i = new Intent();
        i.putExtra(PhotoPick.PICK_PHOTO_EXTRA_PHOTOS, selectedPhotoList);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Returns exactly one photo, in the same extra and format as `sendSelectedPhotos`.
     */
    public void justSendThisPhoto(Photo photo) {
        Intent i = new Intent();
        ArrayList<Photo> list = new ArrayList<>();
        list.add(photo);
        i.putExtra(PhotoPick.PICK_PHOTO_EXTRA_PHOTOS, list);
        setResult(RESULT_OK, i);
        finish();
    }

    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public boolean isPhotoSelected(Photo photo) {
        return (selectedPhotoList.contains(photo));
    }

    /**
     * Matches by path rather than by `equals`. The result is true if any selected entry with that
     * path has the original-size flag set.
     */
    public boolean isPhotoFullImageSelected(Photo photo) {
        boolean isChecked = false;
        for (Photo mPhoto : selectedPhotoList) {
            if (mPhoto.getPath().equals(photo.getPath())) {
                if (mPhoto.isFullImage()) {
                    isChecked = true;
                }
            }
        }
        return isChecked;
    }

    public GridPickFragment getGridPickFragment() {
        return gridPickFragment;
    }

    public void setGridPickFragment(GridPickFragment gridPickFragment) {
        this.gridPickFragment = gridPickFragment;
    }

    public PagerPickFragment getPagerFragment() {
        return pagerFragment;
    }

    public void setPagerFragment(PagerPickFragment pagerFragment) {
        this.pagerFragment = pagerFragment;
    }
}
