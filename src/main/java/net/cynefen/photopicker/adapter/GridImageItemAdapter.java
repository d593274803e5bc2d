/*
 * Supplies the photo grid for one directory at a time. Both the list and the selection state
 * belong to the hosting PhotoPickActivity. The adapter reads the directory at
 * mCurrentDirectoryIndex on every call. A tap on a photo opens the pager at its position, and a
 * tap on its check mark toggles selection through the activity.
 */
package net.cynefen.photopicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.photopicker.PhotoPickActivity;
import net.cynefen.photopicker.R;
import net.cynefen.photopicker.entity.Photo;
import net.cynefen.photopicker.entity.PhotoDirectory;

/**
 * The grid of the current directory's photos. A tap on a photo opens it in the pager; a tap on
 * its check mark selects or unselects it in PhotoPickActivity.
 */
public class GridImageItemAdapter extends BaseAdapter {

    private final PhotoPickActivity mActivity;
    private final List<PhotoDirectory> mDirectories;
    private int mCurrentDirectoryIndex;

    public GridImageItemAdapter(Context context, List<PhotoDirectory> directories) {
        // The context must be a PhotoPickActivity; any other context throws ClassCastException
        // here.
        mActivity = (PhotoPickActivity) context;
        mDirectories = directories;
    }

    public void setCurrentDirectoryIndex(int index) {
        // Only the index changes: the grid shows the new directory after notifyDataSetChanged.
        mCurrentDirectoryIndex = index;
    }

    public List<Photo> getCurrentPhotoPaths() {
        // An index past the end, such as 0 before any directory is loaded, gives an empty grid
        // instead of throwing.
        if (mDirectories.size() <= mCurrentDirectoryIndex) {
            return new ArrayList<>();
        }
        return mDirectories.get(mCurrentDirectoryIndex).getPhotos();
    }

    @Override
    public int getCount() {
        // Every call goes through getCurrentPhotoPaths, so the count always follows the current
        // index and list.
        return getCurrentPhotoPaths().size();
    }

    @Override
    public Photo getItem(int position) {
        return getCurrentPhotoPaths().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.photopick_grid_item, parent, false);
        }
        final Photo photo = getItem(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.img_photo);
        View check = convertView.findViewById(R.id.check_img);
        GlideHelper.getInstance().displyImage(mActivity, imageView, photo.getPath());
        // The check state is set on every bind because recycled cells still carry the previous
        // photo's state.
        check.setSelected(mActivity.isPhotoSelected(photo));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is within the current directory, and it is fixed when the cell is
                // bound.
                mActivity.addPhotoPagerFragment(position);
            }
        });
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are replaced on every bind, so a recycled cell acts on its new photo.
                mActivity.toggleSelected(photo);
            }
        });
        return convertView;
    }
}
