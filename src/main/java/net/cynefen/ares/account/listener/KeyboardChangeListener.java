/*
 * Detects the soft keyboard opening and closing by watching the visible height of an activity's
 * window on each global layout pass. The constructor registers this object on the decor view's
 * tree observer. Each layout compares the new visible height with the last recorded one. When it
 * moved by more than 200 pixels, the listener set through setKeyBoardListener is told. destroy is
 * the only place the registration is removed.
 */
package net.cynefen.ares.account.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 获取系统软键盘的状态,通过 OnGlobalLayoutListener 得到当前activity 的根布
 * 局可见区域高度的变化，
 * 变化超过200时回调键盘显示／隐藏。
 *
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    private static final String TAG = "ListenerHandler";
    private View rootView;    //activity的根视图
    /**
     * Zero means no baseline yet; the first layout pass only stores it.
     */
    int rootViewVisibleHeight;    //纪录根视图的显示高度
    private KeyBoardListener mKeyBoardListen;

    public void setKeyBoardListener(KeyBoardListener mKeyBoardListen)
    {
        this.mKeyBoardListen = mKeyBoardListen;
    }

    public KeyboardChangeListener(Activity contextObj)
    {
        // With a null activity nothing is observed, so this object never receives layout
        // callbacks.
        if (contextObj == null) {
            Log.i(TAG, "contextObj is null");
            return;
        }
        rootView = findContentView(contextObj);
        if (rootView != null) {
            addContentTreeObserver();
        }
    }

    private View findContentView(Activity context)
    {
        // The decor view is the window's top-level view, so layout changes anywhere in the window
        // reach onGlobalLayout.
        return context.getWindow().getDecorView();
    }

    private void addContentTreeObserver()
    {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * 当KeyBoard的状态发生变化的时候系统会回调此方法
     */
    @Override
    public void onGlobalLayout()
    {
        //判断窗口可见区域大小
        Rect r = new Rect();
        // The visible frame leaves out screen areas covered by system windows such as the
        // keyboard, so its height drops when the keyboard opens.
        rootView.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.height();

        // No callback fires on the first pass; it only sets the baseline.
        if (rootViewVisibleHeight == 0) {
            rootViewVisibleHeight = visibleHeight;
            return;
        }

        //根视图显示高度没有变化，可以看作软键盘显示／隐藏状态没有改变
        if (rootViewVisibleHeight == visibleHeight) {
            return;
        }

        //根视图显示高度变小超过200，可以看作软键盘显示了
        if (rootViewVisibleHeight - visibleHeight > 200) {
            if (mKeyBoardListen != null) {
                // Example: baseline 1920 and visible 1100 give a shrink of 820, so this reports
                // (true, 820) and moves the baseline to 1100. A shift of only 70 matches neither
                // branch and leaves the baseline unchanged.
                mKeyBoardListen.onKeyboardChange(true, rootViewVisibleHeight - visibleHeight);
            }
            rootViewVisibleHeight = visibleHeight;
            return;
        }

        //根视图显示高度变大超过200，可以看作软键盘隐藏了
        if (visibleHeight - rootViewVisibleHeight > 200) {
            if (mKeyBoardListen != null) {
                // Example: baseline 1100 and visible 1920 report (false, 820). The reported height
                // is positive in both directions.
                mKeyBoardListen.onKeyboardChange(false, visibleHeight - rootViewVisibleHeight);
            }
            rootViewVisibleHeight = visibleHeight;
            return;
        }

    }

    public interface KeyBoardListener
    {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    public void destroy()
    {

        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); on older releases the
        // listener stays registered.
        if (rootView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

}
