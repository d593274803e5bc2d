/*
 * Stacks function views vertically and shows at most one of them at a time. mShownKey is that
 * shared state: -1 means the panel is hidden, and any other value is the key of the visible view.
 * Listeners hear of a pop, with the panel height, and of a close.
 */
package net.cynefen.chat.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel under the input bar that shows one function view at a time (emoticons or the extend
 * menu) in place of the soft keyboard.
 */
public class FuncLayout extends LinearLayout {

    private final SparseArray<View> mFuncViews = new SparseArray<>();
    private final List<OnFuncKeyBoardListener> mListeners = new ArrayList<>();
    /**
     * Key of the visible view, or -1 when none is shown, so a real view must not use -1 as its
     * key.
     */
    private int mShownKey = -1;

    public FuncLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * A second view added under a key replaces the first: the old one is removed from the layout,
     * and the new one starts hidden until toggled.
     */
    public void addFuncView(int key, View view) {
        View old = mFuncViews.get(key);
        if (old != null) {
            removeView(old);
        }
        view.setVisibility(GONE);
        mFuncViews.put(key, view);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the key's view, or hides the panel when that view is already shown.
     */
    public void toggleFuncView(int key) {
        if (mShownKey == key) {
            hideAllFuncView();
            return;
        }
        for (int i = 0; i < mFuncViews.size(); i++) {
            // Only the view whose key matches stays visible. A key with no view hides them all,
            // yet it still counts as shown.
            mFuncViews.valueAt(i).setVisibility(mFuncViews.keyAt(i) == key ? VISIBLE : GONE);
        }
        mShownKey = key;
        setVisibility(VISIBLE);
        for (OnFuncKeyBoardListener listener : mListeners) {
            listener.OnFuncPop(getHeight());
        }
    }

    public void hideAllFuncView() {
        // Hiding when nothing is shown does nothing, so listeners never get two closes in a row.
        if (mShownKey == -1) {
            return;
        }
        mShownKey = -1;
        setVisibility(GONE);
        for (OnFuncKeyBoardListener listener : mListeners) {
            listener.OnFuncClose();
        }
    }

    public boolean isFuncShown() {
        return mShownKey != -1;
    }

    public void addOnKeyBoardListener(OnFuncKeyBoardListener listener) {
        mListeners.add(listener);
    }

    public interface OnFuncKeyBoardListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }
}
