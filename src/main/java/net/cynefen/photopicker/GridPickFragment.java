/*
 * Shows the photos of one media directory in a grid, with a popup list for switching directories
 * and preview and send buttons. The `directories` list is one shared instance held by both
 * adapters, so it is filled or replaced before the adapters are built and then only changed in
 * place. On first creation the directories are loaded through `MediaStoreHelper`; after recreation
 * they come from saved state. All selection state is read from the host, which `getContext` casts
 * to `PhotoPickActivity`. The activity calls `notifySelectedPhotoChanged` whenever the selection
 * changes.
 */
package net.cynefen.photopicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.cynefen.photopicker.adapter.DirectoryAdapter;
import net.cynefen.photopicker.adapter.GridImageItemAdapter;
import net.cynefen.photopicker.entity.Photo;
import net.cynefen.photopicker.entity.PhotoDirectory;
import net.cynefen.photopicker.utils.MediaStoreHelper;

public class GridPickFragment extends Fragment {
    private static final String BUNDLE_KEY_DIRECTORIES = "BUNDLE_KEY_DIRECTORIES";
    private static final String BUNDLE_KEY_CURRENT_DIRECTORY_INDEX = "BUNDLE_KEY_CURRENT_DIRECTORY_INDEX";

    ImageView backButton;
    TextView directoriButton;
    GridView imageGridView;
    ListView directoryListView;

    RelativeLayout popupLayout;
    View coverView;
    RelativeLayout bottomBar;

    List<PhotoDirectory> directories;
    DirectoryAdapter directoryAdapter;
    GridImageItemAdapter imageItemAdapter;

    Toolbar toolbar;
    TextView previewButton;
    TextView sendButton;
    int currentDirectoryIndex;
    private int maxSelectedLimit;
    /* Inflated once and reused by later onCreateView calls. */
    View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both adapters hold this exact list object, so the load callback clears and refills it
        // rather than assigning a new list.
        directories = new LinkedList<>();
        Bundle bundle = new Bundle();
        if (savedInstanceState == null) {
            // The callback uses the adapters built below and `directoriButton` from
            // `onCreateView`, so it relies on being delivered after both exist. It also expects at
            // least one directory, because it names the button after the first one.
            MediaStoreHelper.getPhotoDirs(getActivity(), bundle, new MediaStoreHelper.PhotosResultCallback() {
                @Override
                public void onResultCallback(List<PhotoDirectory> dirs) {
                    directories.clear();
                    directories.addAll(dirs);
                    imageItemAdapter.notifyDataSetChanged();
                    directoryAdapter.notifyDataSetChanged();
                    directoriButton.setText(directories.get(0).getName());
                }
            });
        } else {
            // The restored list replaces the empty one before the adapters are built, so they wrap
            // the restored instance.
            directories = (List<PhotoDirectory>) savedInstanceState.getSerializable(BUNDLE_KEY_DIRECTORIES);
            currentDirectoryIndex = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_DIRECTORY_INDEX);
        }

        // These are built after the branch so that they receive whichever list instance is now
        // current.
        imageItemAdapter = new GridImageItemAdapter(getActivity(), directories);
        directoryAdapter = new DirectoryAdapter(getActivity(), directories);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // `LinkedList` implements `Serializable`, so the cast holds for a list created in
        // `onCreate`.
        outState.putSerializable(BUNDLE_KEY_DIRECTORIES, (Serializable) directories);
        outState.putInt(BUNDLE_KEY_CURRENT_DIRECTORY_INDEX, currentDirectoryIndex);
    }

    /**
     * Returns the grid adapter's photos for the current directory. The activity copies them into
     * the pager.
     */
    public List<Photo> getCurPhotoPaths() {
        return imageItemAdapter.getCurrentPhotoPaths();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once. Later calls reuse it with its adapters and listeners,
        // after detaching it from any previous parent.
        if (null == contentView) {
            View view = inflater.inflate(R.layout.photopick_grid_fragment, container, false);
            imageGridView = (GridView) view.findViewById(R.id.img_gv);
            imageGridView.setAdapter(imageItemAdapter);

            bottomBar = (RelativeLayout) view.findViewById(R.id.bottom_bar);
            // This empty listener makes the bar clickable, so taps on it are consumed and do not
            // reach the views underneath.
            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            directoriButton = (TextView) view.findViewById(R.id.directories_btn);
            directoriButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDirectoryPopupWindow();
                }
            });
            // The label and adapter index are restored only on first inflation, from the index
            // read back in `onCreate`.
            if (savedInstanceState != null) {
                directoriButton.setText(directories.get(currentDirectoryIndex).getName());
                imageItemAdapter.setCurrentDirectoryIndex(currentDirectoryIndex);
            }

            directoryListView = (ListView) view.findViewById(R.id.directories_lv);
            directoryListView.setAdapter(directoryAdapter);
            // The index is stored on both the fragment and the adapter before the refresh, so the
            // grid redraws the chosen directory; then the label is renamed and the popup closed.
            directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setCurrentDirectoryIndex(position);
                    imageItemAdapter.setCurrentDirectoryIndex(position);
                    imageItemAdapter.notifyDataSetChanged();
                    directoriButton.setText(directories.get(position).getName());
                    toggleDirectoryPopupWindow();
                }
            });
            popupLayout = (RelativeLayout) view.findViewById(R.id.popup_layout);
            coverView = view.findViewById(R.id.cover_view);
            // Tapping the dimmed area outside the list closes the popup.
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDirectoryPopupWindow();
                }
            });

            previewButton = (TextView) view.findViewById(R.id.preview_tv);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().previewSelectedPhotos();
                }
            });

            toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().cancel();
                }
            });

            sendButton = (TextView) view.findViewById(R.id.send_tv);
            // The real state is set by `updateView` at the end of `onCreateView`.
            sendButton.setEnabled(false);
            sendButton.setText(R.string.complete);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().sendSelectedPhotos();
                }
            });
            contentView = view;
        } else {
            // A view that still has a parent cannot be added to another container, so it is
            // detached from the old one first.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }

        updateView();
        return contentView;
    }

    /**
     * Rebuilds the button labels from the activity's selection count. For example, 2 selected with
     * a limit of 6 gives the complete text plus "(2/6)" and enabled buttons, while 0 gives plain,
     * disabled buttons. It does nothing before the first inflation.
     */
    private void updateView() {
        if (null != this.contentView) {
            int count = this.getContext().selectedPhotoCount();
            if (count == 0) {
                sendButton.setText(R.string.complete);
                sendButton.setEnabled(false);
            } else {
                String text = this.getContext().getString(R.string.complete) + "(" + count + "/" + PhotoPickActivity.maxSelectedLimit + ")";
                sendButton.setText(text);
                sendButton.setEnabled(true);
            }

            if (count == 0) {
                previewButton.setText(this.getContext().getString(R.string.preview));
                previewButton.setEnabled(false);
            } else {
                previewButton.setText(this.getContext().getString(R.string.preview) + "(" + count + ")");
                previewButton.setEnabled(true);
            }

            imageItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The bottom bar is opaque while the popup is open and translucent while it is closed.
     */
    public void toggleDirectoryPopupWindow() {
        if (popupLayout.getVisibility() != View.VISIBLE) {
            popupLayout.setVisibility(View.VISIBLE);
            bottomBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_title_bar));
        } else {
            popupLayout.setVisibility(View.GONE);
            bottomBar.setBackgroundColor(getContext().getResources().getColor(R.color.bg_title_bar_translucent));
        }
    }

    /**
     * The activity's back handling uses this to close the popup before leaving the screen.
     */
    public boolean directoryPopWinShowing() {
        if (popupLayout.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    public int getCurrentDirectoryIndex() {
        return currentDirectoryIndex;
    }

    public void setCurrentDirectoryIndex(int currentDirectoryIndex) {
        this.currentDirectoryIndex = currentDirectoryIndex;
    }

    public void notifySelectedPhotoChanged() {
        updateView();
    }

    /**
     * Narrows the return type so the callbacks can reach `PhotoPickActivity` methods. The cast
     * fails under any other host.
     */
    @Override
    public PhotoPickActivity getContext() {
        return (PhotoPickActivity) getActivity();
    }
}
