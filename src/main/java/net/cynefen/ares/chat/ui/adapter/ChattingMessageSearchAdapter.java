/*
 * Shows chat messages found by a search as a list, one text row per message with the sender's
 * nickname, a time stamp and the content with the search keyword coloured. setSearchMessages
 * stores the results and the keyword and triggers a redraw. getView then creates or reuses a row
 * and calls bindView. The shared holder field carries the current row's views from getView into
 * initItemView and bindView, so it must be set before either of them runs.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.util.TimeUtils;
import net.cynefen.ares.framework.contact.BaseContact;
import net.cynefen.ares.framework.contact.BaseContactManager;

public class ChattingMessageSearchAdapter extends BaseAdapter
{
	private static final int TYPE_TEXT = 0;

	private static final int TYPE_COUNT = 1;

	private LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Set by getView for the row being drawn and read by initItemView and bindView, so it only
	 * ever points at one row's views at a time.
	 */
	private ViewHolder holder = null;

	private List<ChatMessage> mMessages;

	private ChatAccount mChatAccount;
	
	/**
	 * Starts empty. With an empty keyword, indexOf returns 0 and the span in highLightKeyWord
	 * covers zero characters, so nothing is coloured.
	 */
	private String mKeyWord = "";

	public ChattingMessageSearchAdapter(final ChatAccount chatAccount,
			Context context) {
		mContext = context;
		mChatAccount = chatAccount;
		mMessages = new ArrayList<ChatMessage>();
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemViewType = getItemViewType(position);
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = initItemView(itemViewType);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(position, itemViewType);
		return convertView;
	}

	class ViewHolder
	{
		TextView nameTv;

		TextView timeTv;

		TextView contentTv;
	}

	/**
	 * Every message maps to TYPE_TEXT. On an empty list no message is read and TYPE_TEXT is still
	 * returned.
	 */
	@Override
	public int getItemViewType(int position) {
		if (mMessages.size() > 0)
		{
			ChatMessage message = mMessages.get(position);
			ChatMessageTypeEnum messageTypeEnum = message.getMessageType();
			switch (messageTypeEnum)
			{
				case TEXT:
					return TYPE_TEXT;
			}
		}
		return TYPE_TEXT;
	}

	private View initItemView(int type) {
		View child = null;
		if (type == TYPE_TEXT)
		{
			child = mInflater.inflate(R.layout.item_chat_search_txt_msg, null);
			holder.nameTv = (TextView) child.findViewById(R.id.tv_name);
			holder.timeTv = (TextView) child.findViewById(R.id.tv_time);
			holder.contentTv = (TextView) child
					.findViewById(R.id.tv_chat_search_txt_msg);
		}
		return child;
	}

	private void bindView(int position, int type) {
		ChatMessage item = mMessages.get(position);
		// The contact is looked up by sender within this account's email, and ChatHelper derives
		// the shown nickname from the sender and that contact.
		BaseContact contact = BaseContactManager.getInstance().getContact(
				item.getSender(), mChatAccount.getEmail());
		String nickname = ChatHelper.getUserNickName(item.getSender(), contact);
		holder.nameTv.setText(nickname);
		holder.timeTv.setText(getDateTime(item.getTime()));

		switch (type)
		{
		case TYPE_TEXT:
			holder.contentTv.setText(highLightKeyWord(item.getMessageContent()));
			break;
		}
	}

	public void setSearchMessages(List<ChatMessage> messages,String kw) {
		mKeyWord = kw;
		// The caller's list is kept as it is, not copied, so later changes to it show up on the
		// next redraw.
		mMessages = messages;
		notifyDataSetChanged();
	}

	private String getDateTime(long time)
	{
		Date curDate = new Date(time);
		String time1 = "";
		// Times after the value from TimeUtils.getTimesmorning use the hour-minute format; all
		// others use the month-day format.
		if (time > TimeUtils.getTimesmorning())
		{
			time1 = TimeUtils.DateFormatHM.format(curDate);
		}
		else
		{
			time1 = TimeUtils.DataFormatENMMDD.format(curDate);
		}
		return time1;
	}
	
	private SpannableString highLightKeyWord(String str)
	{
		SpannableString spanStr = new SpannableString(str);
		// 设定关键字高亮开始的位置
		int start = str.indexOf(mKeyWord);
		// Only the first occurrence is coloured. For "abcab" and keyword "ab", start is 0 and the
		// span covers indexes 0 to 2 (end exclusive), leaving the second "ab" plain.
		if (start != -1)
		{// 设定关键字高亮：蓝色
			spanStr.setSpan(new ForegroundColorSpan(mContext.getResources()
					.getColor(R.color.holo_blue_bright)), start,
					mKeyWord.length() + start,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return spanStr;
	}
}
