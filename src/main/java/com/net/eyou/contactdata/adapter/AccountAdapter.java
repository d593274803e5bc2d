/*
 * Binds a list of StructEvent entries to layout_item_account rows, each showing the entry's name
 * and a selected marker when its default flag is 1. Rows are recycled through a view holder kept
 * in each row's tag. The list passed in is used directly, so its contents at bind time decide what
 * appears.
 */
package com.net.eyou.contactdata.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.net.eyou.contactdata.R;

import java.util.List;

import net.cynefen.ares.account.StructEvent;

public class AccountAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private List<StructEvent> mItems;
    /**
     * Holds the holder of the row being bound; getView reassigns it on every call, so it is
     * meaningful only within one call.
     */
    private HoldView mHoldView;
    private Activity mContext;
    private OnItemClickAccountHeadListener mOnItemClickAccountHeadListener;

    public AccountAdapter(Activity mContext, List<StructEvent> structEvent) {
        this.mContext = mContext;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems = structEvent;

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // A new holder is made only when there is no row to recycle; recycled rows bring back
        // their holder through the tag.
        if (convertView == null) {
            mHoldView = new HoldView();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_account, null);
            mHoldView.nameTv = (TextView) convertView.findViewById(R.id.tv_account_name);
            mHoldView.imgAccountSelected = (ImageView) convertView.findViewById(R.id.img_account_selected);

            convertView.setTag(mHoldView);
        } else {
            mHoldView = (HoldView) convertView.getTag();
        }
        StructEvent events = mItems.get(position);
        mHoldView.nameTv.setText(events.getName());
        if (events.getIs_default() == 1) {// 选中
            mHoldView.imgAccountSelected.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space in the layout, and the reset is needed because a
            // recycled row may still carry a visible marker.
            mHoldView.imgAccountSelected.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public void setOnItemClickAccountHeadListener(OnItemClickAccountHeadListener listener) {
        mOnItemClickAccountHeadListener = listener;
    }

    class HoldView {
        TextView nameTv;
        ImageView imgAccountSelected;
    }

    public interface OnItemClickAccountHeadListener {
        void onItemClick(int position);
    }
}
