/*
 * Supplies the entries of the chat view's extra menu, one inflated item per entry showing the
 * entry's icon as a background and its name. The entry list passed to the constructor is kept by
 * reference. When null is passed, an empty list is used instead.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatViewExpandBean;

public class ChattingViewExtendMenuAdapter extends BaseAdapter
{
	private Context mContext;

	private List<ChatViewExpandBean> mDdata = new ArrayList<ChatViewExpandBean>();

	private LayoutInflater inflater;

	public ChattingViewExtendMenuAdapter(Context context,
			List<ChatViewExpandBean> data) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		if (data != null) {
			mDdata = data;
		}
	}

	@Override
	public int getCount() {
		return mDdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mDdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated and their views cached in a ViewHolder tag. Reused rows read the
		// cached views back, so each findViewById lookup happens once per row.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_keyboard_app, null);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		ChatViewExpandBean item = mDdata.get(position);
		// A null entry leaves the row unbound, so a reused row keeps showing the previous entry's
		// icon and name.
		if (item != null)
		{
			holder.iv_icon.setBackgroundResource(item.getIcon());
			holder.tv_name.setText(item.getFuncName());
		}
		return convertView;
	}

	class ViewHolder
	{
		public ImageView iv_icon;

		public TextView tv_name;

	}
}
