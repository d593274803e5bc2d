/*
 * A subclass of the support library's SwipeRefreshLayout that adds no behaviour and passes both
 * constructors straight to the parent.
 */
package net.cynefen.ares.framework.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeLayout extends SwipeRefreshLayout{

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
