/*
 * A ListView whose measured height covers every row.
 */
package net.cynefen.ecloud.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that takes the full height of all its rows instead of scrolling by itself, so it
 * can sit inside a ScrollView together with other views and still show every row.
 */
public class ListviewDisk extends ListView {

    public ListviewDisk(Context context) {
        super(context);
    }

    public ListviewDisk(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListviewDisk(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a spec can carry makes ListView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The width spec passes through unchanged. The height becomes the sum of all rows, so the
        // list never scrolls itself.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
