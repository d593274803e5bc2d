/*
 * Shows a four-column grid of picture paths followed by an add cell. Every change to the list
 * rebuilds all cells through refresh, so each cell's captured index matches the list. Taps go to
 * the listener, and with none set they are ignored. getAllImages returns a copy, so callers cannot
 * change the grid without addImage or removeImage.
 */
package net.cynefen.imgaddition;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.framework.glide.GlideHelper;

/**
 * A grid of picked pictures, each with a delete mark, followed by a cell that adds more; the
 * listener decides what each tap does.
 */
public class PhotoReveal extends GridLayout {

    private final List<String> mImages = new ArrayList<>();
    private OnImageClickListener mListener;

    public PhotoReveal(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four columns: five pictures plus the add cell fill one row of four and a second row of
        // two.
        setColumnCount(4);
        // Even with no pictures, the add cell is shown from the start.
        refresh();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        mListener = listener;
    }

    public void addImage(String path) {
        mImages.add(path);
        refresh();
    }

    public void removeImage(int position) {
        // Removes by index, so an index outside 0..size-1 throws IndexOutOfBoundsException and the
        // grid is left unchanged.
        mImages.remove(position);
        refresh();
    }

    public List<String> getAllImages() {
        // A copy, so the caller's changes leave the grid alone.
        return new ArrayList<>(mImages);
    }

    private void refresh() {
        // Every cell is dropped and inflated again, so the work grows with the number of pictures.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < mImages.size(); i++) {
            // The index and path are fixed when the cell is built. They stay right because every
            // change to mImages rebuilds all cells.
            final int position = i;
            final String path = mImages.get(i);
            // Inflated without attaching so that addView places the cell in the next grid slot.
            View item = inflater.inflate(R.layout.item_photo_reveal, this, false);
            final ImageView image = (ImageView) item.findViewById(R.id.img_photo_reveal);
            GlideHelper.getInstance().displyFileImage(getContext(), image, new File(path));
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after the cells were built
                    // still receives taps.
                    if (mListener != null) {
                        mListener.onImageClick(position, path, image);
                    }
                }
            });
            item.findViewById(R.id.img_photo_reveal_delete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onDeleteClick(position, path);
                    }
                }
            });
            addView(item);
        }
        View add = inflater.inflate(R.layout.item_photo_reveal_add, this, false);
        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAddClick();
                }
            }
        });
        // Added last, so the add cell always follows the pictures.
        addView(add);
    }
}
