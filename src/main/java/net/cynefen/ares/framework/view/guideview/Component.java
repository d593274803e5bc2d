/*
 * Describes one view of a guide overlay and where it goes. MaskView inflates it through getView,
 * places it on one side of the highlighted area by its anchor, aligns it along that side by its
 * fit position, and then shifts it by the offsets converted from dp to pixels.
 */
package net.cynefen.ares.framework.view.guideview;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A view shown by a {@link Guide} next to the highlighted target, e.g. a hint with a button.
 */
public interface Component {

    /** Placed to the left of the target. */
    int ANCHOR_LEFT = 1;
    /** Placed above the target. */
    int ANCHOR_TOP = 2;
    /** Placed to the right of the target. */
    int ANCHOR_RIGHT = 3;
    /** Placed below the target. */
    int ANCHOR_BOTTOM = 4;
    /** Placed over the target, centred on it. */
    int ANCHOR_OVER = 5;

    /** Aligned with the target's start: left edge (above/below) or top edge (left/right). */
    int FIT_START = 16;
    /** Aligned with the target's end: right edge (above/below) or bottom edge (left/right). */
    int FIT_END = 32;
    /** Centred on the target along the anchored side. */
    int FIT_CENTER = 48;

    /**
     * Called on each show with the activity's inflater; the returned view is added to the overlay
     * at wrap-content size.
     */
    View getView(LayoutInflater inflater);

    /** One of the ANCHOR_ constants. */
    int getAnchor();

    /** One of the FIT_ constants. */
    int getFitPosition();

    /** Extra horizontal shift, in dp. */
    int getXOffset();

    /** Extra vertical shift, in dp. */
    int getYOffset();
}
