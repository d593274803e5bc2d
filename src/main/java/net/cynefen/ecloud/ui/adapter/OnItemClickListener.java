/*
 * Receives a clicked row's view, its position and the adapter's whole data list.
 */
package net.cynefen.ecloud.ui.adapter;

import android.view.View;

import java.util.List;

import net.cynefen.ecloud.bean.FileList;

public interface OnItemClickListener {
    void onItemClick(View v, int position, List<FileList.DataBean> l);

}
