/*
 * Holds one configured guide and puts its overlay on and off an activity's decor view. show
 * resolves the target, builds a MaskView with the inflated component views and adds it full size
 * to the decor; dismiss removes it and clears the target. While shown, MaskView calls
 * getTargetRect during layout to place the highlight, so the target reference lives exactly as
 * long as the overlay.
 */
package net.cynefen.ares.framework.view.guideview;

import android.app.Activity;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A guide overlay: darkens the activity's window except for a highlighted target view and shows
 * the components next to it. Made by {@link GuideBuilder#createGuide()}.
 */
public class Guide {

    private final GuideBuilder.Configuration mConfiguration;
    private final List<Component> mComponents;
    private final GuideBuilder.OnVisibilityChangedListener mOnVisibilityChangedListener;
    private boolean mShouldCheckLocInWindow = true;
    private View mTargetView;
    private MaskView mMaskView;

    Guide(GuideBuilder.Configuration configuration, List<Component> components,
          GuideBuilder.OnVisibilityChangedListener listener) {
        mConfiguration = configuration;
        mComponents = components;
        mOnVisibilityChangedListener = listener;
    }

    /**
     * True (the default): the target is located by its position in the window, which the
     * overlay covers. False: by its position on the screen, for a window that fills the screen.
     */
    public void setShouldCheckLocInWindow(boolean shouldCheckLocInWindow) {
        mShouldCheckLocInWindow = shouldCheckLocInWindow;
    }

    /**
     * Lays the overlay over the activity's window. Nothing happens if it is already shown or the
     * target cannot be found.
     */
    public void show(Activity activity) {
        if (mMaskView != null) {
            return;
        }
        View target = mConfiguration.targetView;
        // A view set directly wins over an id; the id is looked up only in the activity passed to
        // this call.
        if (target == null && mConfiguration.targetViewId != View.NO_ID) {
            target = activity.findViewById(mConfiguration.targetViewId);
        }
        if (target == null) {
            return;
        }
        mTargetView = target;

        MaskView maskView = new MaskView(activity, this, mConfiguration);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : mComponents) {
            maskView.addComponent(component.getView(inflater), component);
        }
        // Adding the overlay to the decor view puts it over the whole window, not just the content
        // area.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(maskView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Set only after the view is added; a second show before dismiss returns at the first
        // check.
        mMaskView = maskView;
        if (mOnVisibilityChangedListener != null) {
            mOnVisibilityChangedListener.onShown();
        }
    }

    /** Removes the overlay, if shown. */
    public void dismiss() {
        if (mMaskView == null) {
            return;
        }
        // Removal is skipped when the overlay no longer has a parent.
        ViewGroup parent = (ViewGroup) mMaskView.getParent();
        if (parent != null) {
            parent.removeView(mMaskView);
        }
        // Clearing both lets the same guide be shown again, and until then getTargetRect yields an
        // empty rect.
        mMaskView = null;
        mTargetView = null;
        if (mOnVisibilityChangedListener != null) {
            mOnVisibilityChangedListener.onDismiss();
        }
    }

    /**
     * Writes the target's bounds, in the overlay's coordinates, into out.
     */
    void getTargetRect(RectF out) {
        if (mTargetView == null) {
            out.setEmpty();
            return;
        }
        // location receives the target's top-left corner, and the size gives the other edges; a
        // 100×40 view at (20, 300) gives 20, 300, 120, 340.
        int[] location = new int[2];
        if (mShouldCheckLocInWindow) {
            mTargetView.getLocationInWindow(location);
        } else {
            mTargetView.getLocationOnScreen(location);
        }
        out.set(location[0], location[1],
                location[0] + mTargetView.getWidth(), location[1] + mTargetView.getHeight());
    }
}
