/*
 * A row click gives the parent list, the clicked row view, the row's item and its position; a long
 * click also returns whether it consumed the event.
 */
package net.cynefen.ares.framework.view.recycleview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Click and long-click on a RecyclerView row, with the row's item.
 */
public interface OnItemClickListener<T> {

    void onItemClick(ViewGroup parent, View view, T t, int position);

    /** @return true if the long click was handled */
    boolean onItemLongClick(ViewGroup parent, View view, T t, int position);
}
