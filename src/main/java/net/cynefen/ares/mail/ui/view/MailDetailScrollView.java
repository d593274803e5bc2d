/*
 * ScrollView subclass that forwards each onScrollChanged call, with the new and old offsets, to
 * one optional listener set through setmScrollViewListener. It holds no other state.
 */
package net.cynefen.ares.mail.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView of the mail detail screen that reports every scroll change to a listener, so the
 * screen can show or hide the attachment tip as the attachments scroll into view.
 */
public class MailDetailScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener mScrollViewListener;

    public MailDetailScrollView(Context context) {
        super(context);
    }

    public MailDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailDetailScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only one listener is kept: a second call replaces the first, and null stops the reports.
     */
    public void setmScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base class runs first, so the listener sees the view already at offset y.
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
