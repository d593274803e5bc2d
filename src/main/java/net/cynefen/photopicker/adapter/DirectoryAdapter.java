/*
 * Supplies the picker popup's directory rows: each row is a cover image loaded by path, a name and
 * a photo count. The adapter keeps the caller's list, so changes to it show after
 * notifyDataSetChanged.
 */
package net.cynefen.photopicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.photopicker.R;
import net.cynefen.photopicker.entity.PhotoDirectory;

/**
 * The directory list of the picker's popup: cover, name and number of photos.
 */
public class DirectoryAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<PhotoDirectory> mDirectories;

    public DirectoryAdapter(Context context, List<PhotoDirectory> directories) {
        mContext = context;
        // The same list instance is kept, not a copy.
        mDirectories = directories;
    }

    @Override
    public int getCount() {
        return mDirectories.size();
    }

    @Override
    public PhotoDirectory getItem(int position) {
        return mDirectories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and every field is set again below, so no row shows another
        // directory's data.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.photopick_directory_item, parent, false);
        }
        PhotoDirectory directory = getItem(position);
        GlideHelper.getInstance().displyImage(mContext, (ImageView) convertView.findViewById(R.id.img_cover),
                directory.getCoverPath());
        ((TextView) convertView.findViewById(R.id.tv_dir_name)).setText(directory.getName());
        ((TextView) convertView.findViewById(R.id.tv_dir_count)).setText(String.valueOf(directory.getPhotos().size()));
        return convertView;
    }
}
