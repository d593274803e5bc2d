/*
 * Callbacks through which PhotoReveal hands each tap to its owner, with the picture's index and
 * path.
 */
package net.cynefen.imgaddition;

import android.widget.ImageView;

/**
 * What a tap on a PhotoReveal does: on a picture, on its delete mark, or on the add cell.
 */
public interface OnImageClickListener {

    /**
     * The tapped ImageView is passed so the receiver can use the shown view.
     */
    void onImageClick(int position, String imagePath, ImageView view);

    void onDeleteClick(int position, String imagePath);

    void onAddClick();
}
