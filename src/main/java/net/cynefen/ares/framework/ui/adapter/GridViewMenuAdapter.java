package net.cynefen.ares.framework.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.model.BottomMenuBean;

/**
 * Adapter for one page of the bottom grid menu: shows the items of the full list that fall on
 * page curIndex when each page holds pageSize items.
 */
public class GridViewMenuAdapter extends BaseAdapter {
	private List<BottomMenuBean> mDatas;
	private LayoutInflater inflater;
	private int curIndex;
	private int pageSize;

	public GridViewMenuAdapter(Context context, List<BottomMenuBean> mDatas, int curIndex, int pageSize) {
		inflater = LayoutInflater.from(context);
		this.mDatas = mDatas;
		this.curIndex = curIndex;
		this.pageSize = pageSize;
	}

	@Override
	public int getCount() {
		// The last page holds only what is left over.
		int left = mDatas.size() - curIndex * pageSize;
		return Math.max(0, Math.min(left, pageSize));
	}

	@Override
	public BottomMenuBean getItem(int position) {
		return mDatas.get(position + curIndex * pageSize);
	}

	@Override
	public long getItemId(int position) {
		return position + curIndex * pageSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_gridview_menu, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv_menu_icon);
			viewHolder.tv = (TextView) convertView.findViewById(R.id.tv_menu_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		BottomMenuBean bean = getItem(position);
		viewHolder.iv.setImageResource(bean.getIconResId());
		viewHolder.tv.setText(bean.getName());
		return convertView;
	}

	class ViewHolder {
		public TextView tv;
		public ImageView iv;
	}
}
