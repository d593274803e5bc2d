/*
 * Collects guide settings through chained setters into one Configuration and a list of components;
 * createGuide hands both to a new Guide. The Configuration object is passed as is and not copied,
 * so every guide from this builder sees later setter calls; only the component list is copied per
 * guide. Values stay raw here, and MaskView turns dp into pixels and the alpha into the mask
 * colour.
 */
package net.cynefen.ares.framework.view.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up a {@link Guide}: the target to highlight, the look of the mask and highlight, touch
 * handling, and the components to show.
 */
public class GuideBuilder {

    /** Highlight drawn as a rectangle with rounded corners ({@link #setHighTargetCorner}). */
    public static final int SHAPE_ROUND_RECT = 0;
    /** Highlight drawn as a circle around the target. */
    public static final int SHAPE_CIRCLE = 1;

    /**
     * Told when the guide is shown and when it is dismissed.
     */
    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    /** What a guide is built from; the builder fills it and hands it to the guide. */
    static class Configuration {
        /**
         * Takes priority over targetViewId when both are set.
         */
        View targetView;
        /**
         * NO_ID means no lookup; with neither a view nor an id, show does nothing.
         */
        int targetViewId = View.NO_ID;
        /** Opacity of the dark mask, 0-255. */
        int alpha = 255;
        /**
         * Any value other than SHAPE_CIRCLE is drawn as a round rect.
         */
        int graphStyle = SHAPE_ROUND_RECT;
        /** Corner radius of a round-rect highlight, in dp. */
        int corner;
        /** How far the highlight reaches past each side of the target, in dp (negative shrinks). */
        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBottom;
        boolean overlayTarget;
        boolean outsideTouchable;
        /**
         * With outsideTouchable the dismissal happens on the down event, otherwise on the up.
         */
        boolean autoDismiss = true;
    }

    private final Configuration mConfiguration = new Configuration();
    private final List<Component> mComponents = new ArrayList<>();
    private OnVisibilityChangedListener mOnVisibilityChangedListener;

    public GuideBuilder setTargetView(View view) {
        mConfiguration.targetView = view;
        return this;
    }

    /** The target is looked up in the activity given to {@link Guide#show}. */
    public GuideBuilder setTargetViewId(int id) {
        mConfiguration.targetViewId = id;
        return this;
    }

    /** @param alpha opacity of the mask, 0 (clear) to 255 (opaque) */
    public GuideBuilder setAlpha(int alpha) {
        // Clamped so Color.argb gets a valid channel: 300 becomes 255 and -5 becomes 0.
        mConfiguration.alpha = Math.max(0, Math.min(255, alpha));
        return this;
    }

    /** @param style {@link #SHAPE_ROUND_RECT} or {@link #SHAPE_CIRCLE} */
    public GuideBuilder setHighTargetGraphStyle(int style) {
        mConfiguration.graphStyle = style;
        return this;
    }

    /** Corner radius of a round-rect highlight, in dp. */
    public GuideBuilder setHighTargetCorner(int corner) {
        mConfiguration.corner = corner;
        return this;
    }

    /** Padding of the highlight on all four sides, in dp. */
    public GuideBuilder setHighTargetPadding(int padding) {
        // Writes all four sides, so a per-side setter called before this is overwritten; call it
        // first.
        mConfiguration.paddingLeft = padding;
        mConfiguration.paddingTop = padding;
        mConfiguration.paddingRight = padding;
        mConfiguration.paddingBottom = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingLeft(int padding) {
        mConfiguration.paddingLeft = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingTop(int padding) {
        mConfiguration.paddingTop = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingRight(int padding) {
        mConfiguration.paddingRight = padding;
        return this;
    }

    public GuideBuilder setHighTargetPaddingBottom(int padding) {
        mConfiguration.paddingBottom = padding;
        return this;
    }

    /** True: the mask covers the target too, with no highlight cut out. */
    public GuideBuilder setOverlayTarget(boolean overlay) {
        mConfiguration.overlayTarget = overlay;
        return this;
    }

    /** True: touches on the mask pass through to the screen under it. */
    public GuideBuilder setOutsideTouchable(boolean touchable) {
        mConfiguration.outsideTouchable = touchable;
        return this;
    }

    /** True: a tap anywhere on the mask dismisses the guide. */
    public GuideBuilder setAutoDismiss(boolean autoDismiss) {
        mConfiguration.autoDismiss = autoDismiss;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        // Components are laid out in the order added; one added twice is inflated and placed
        // twice.
        mComponents.add(component);
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        mOnVisibilityChangedListener = listener;
        return this;
    }

    /** Builds the guide from the settings made so far. */
    public Guide createGuide() {
        // The copied list means components added later reach only later guides, while
        // mConfiguration is the same object for all of them.
        return new Guide(mConfiguration, new ArrayList<>(mComponents), mOnVisibilityChangedListener);
    }
}
