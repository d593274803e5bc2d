/*
 * Lists contact search results as rows with avatar, name, email and an optional position label.
 * Callers push results through setMatchedContacts, which copies them into the adapter's own list
 * and redraws, and getCount, getItem and getView all read that list. Rows are recycled through a
 * ViewHolder stored as each row view's tag. The Filter handed out by getFilter does not modify the
 * list, so its contents change only through setMatchedContacts.
 */
package net.cynefen.ares.framework.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.view.AvatarCircleView;

public class ContactSearchResultAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private LayoutInflater layoutInflater;
	ViewHolder viewHolder = null;
	private EmailAddressFilter filter;
	private String mAccountEmail;
	private TextView position;

	/**
	 * The adapter's own copy of the current results. It is refilled in place and never replaced,
	 * so every read sees the same instance.
	 */
	private ArrayList<BaseContact> matchedContacts = new ArrayList<>();

	public ContactSearchResultAdapter(Context context, String accountEmail) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		mAccountEmail = accountEmail;
	}

	/**
	 * Clears before adding, so the list then holds exactly the given contacts. Passing null makes
	 * addAll throw a NullPointerException, and notifyDataSetChanged makes the attached list view
	 * rebind its rows.
	 */
	public void setMatchedContacts(List<BaseContact> contacts) {
		matchedContacts.clear();
		matchedContacts.addAll(contacts);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return matchedContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return matchedContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay with a contact across setMatchedContacts
		// calls.
		return position;
	}

	@Override
	public Filter getFilter() {
		// Created once, lazily, and reused for every later call.
		if (filter == null) {
			filter = new EmailAddressFilter();
		}
		return filter;
	}

	class EmailAddressFilter extends Filter {
		private FilterResults results;

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return "";
		}

		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			return results;
		}

		@Override
		protected void publishResults(CharSequence contraint, FilterResults results) {

		}
	}

	static class ViewHolder {
		AvatarCircleView avatarImageView;
		TextView nameTextView;
		TextView emailTextView;
		TextView departmentTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseContact contactBasicInfo = (BaseContact) getItem(position);

		// A row is inflated only when no recycled view is offered. Its child lookups are cached in
		// a ViewHolder set as the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_search_contact,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.avatarImageView = (AvatarCircleView) convertView.findViewById(R.id.contact_img_head);
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name_tv);
			viewHolder.emailTextView = (TextView) convertView.findViewById(R.id.email_tv);
			viewHolder.departmentTextView = (TextView) convertView.findViewById(R.id.department_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.avatarImageView.setUserAvatarUrl(contactBasicInfo.getEmail(), contactBasicInfo.getDisplayName(), contactBasicInfo.getAvatarUrl_S());
		viewHolder.nameTextView.setText(contactBasicInfo.getDisplayName());
		viewHolder.emailTextView.setText(contactBasicInfo.getEmail());

		// The label is shown only for two or more characters: "PM" renders as "  ( PM )", while
		// null, empty or a single character hides it. GONE is set explicitly because a recycled
		// row may still show the label of an earlier contact.
		if (contactBasicInfo.getPosition() != null && contactBasicInfo.getPosition().length() > 1) {
			viewHolder.departmentTextView.setVisibility(View.VISIBLE);
			viewHolder.departmentTextView.setText("  ( "+ contactBasicInfo.getPosition() +" )");
		} else {
			viewHolder.departmentTextView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
