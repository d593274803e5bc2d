/*
 * Feeds a conversation's messages to a list view, turning each message into a chat row view chosen
 * by message kind and direction. getItemViewType gives the built-in kinds the ids 0 to 15 and
 * places types from an optional CustomChatRowProvider above them. getView builds a row with
 * createChatRow for a fresh slot and otherwise reuses the recycled one, then binds it with
 * setUpView. The message list is held by reference and changed in place by the set, delete and
 * update methods, most of which then call notifyDataSetChanged. Display settings such as nickname,
 * avatar and bubble backgrounds are only stored here and handed out through getters.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDirectEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.view.ChattingView;
import net.cynefen.ares.chat.ui.view.chatrow.BaseChatRow;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowFile;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowGroupNotice;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowImage;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowNotification;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowText;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowVoice;
import net.cynefen.ares.chat.ui.view.chatrow.CustomChatRowProvider;

public class ChattingViewAdapter extends BaseAdapter
{
	private static final String TAG = ChattingViewAdapter.class
			.getSimpleName();

	/**
	 * Built-in row type ids: each kind gets a receive id and a send id, filling 0 to 15 with no
	 * gaps, which is why getViewTypeCount starts from 16.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;

	private static final int MESSAGE_TYPE_SENT_TXT = 1;

	private static final int MESSAGE_TYPE_RECV_IMAGE = 2;

	private static final int MESSAGE_TYPE_SENT_IMAGE = 3;

	private static final int MESSAGE_TYPE_SENT_FILE = 4;

	private static final int MESSAGE_TYPE_RECV_FILE = 5;

	private static final int MESSAGE_TYPE_SENT_VOICE = 6;

	private static final int MESSAGE_TYPE_RECV_VOICE = 7;

	private static final int MESSAGE_TYPE_SENT_LOCATION = 8;

	private static final int MESSAGE_TYPE_RECV_LOCATION = 9;

	private static final int MESSAGE_TYPE_SENT_EXPRESSION = 10;

	private static final int MESSAGE_TYPE_RECV_EXPRESSION = 11;

	private static final int MESSAGE_TYPE_SENT_JITTER = 12;
	private static final int MESSAGE_TYPE_RECV_JITTER = 13;
	private static final int MESSAGE_TYPE_SENT_REPEAL = 14;
	private static final int MESSAGE_TYPE_RECV_REPEAL = 15;

	public int itemTypeCount;

	private boolean isShowMyNick, showAvatar, isShowOtherNick;

	private Drawable myBubbleBg, otherBuddleBg;

	private List<ChatMessage> mChatMessagesList = null;

	private CustomChatRowProvider customRowProvider;

	private ChatAccount mAccount;
	
	/**
	 * Stamped onto every message in getView before its row is bound.
	 */
	private ChatTypeEnum mChatType;

	private ChattingView.ChatViewListItemClickListener itemClickListener;

	private Context context;

	public ChattingViewAdapter(Context context, ChatAccount account,ChatTypeEnum chatTypeEnum) {
		this.context = context;
		this.mAccount = account;
		mChatType = chatTypeEnum;
		if (mChatMessagesList == null)
		{
			mChatMessagesList = new ArrayList<ChatMessage>();
		}
	}

	@Override
	public ChatMessage getItem(int position) {
		if (mChatMessagesList != null && position < mChatMessagesList.size())
			return mChatMessagesList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mChatMessagesList == null ? 0 : mChatMessagesList.size();
	}

	/**
	 * With a provider reporting 3 custom types, the count is 16 + 3 + 1 = 20. That covers the
	 * largest id getItemViewType can give, 16 + 3 = 19, as long as the provider's type numbers
	 * stay within 1 to its count.
	 */
	@Override
	public int getViewTypeCount() {
		if (customRowProvider != null
				&& customRowProvider.getCustomChatRowTypeCount() > 0)
		{
			return 16 + customRowProvider.getCustomChatRowTypeCount() + 1;
		}
		else
		{
			return 16;
		}
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage TBMessage = getItem(position);
		// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so a position past the list, or a message kind
		// not matched below, gets a row the list view does not recycle.
		if (TBMessage == null)
		{
			return -1;
		}

		// A custom type above 0 takes priority over the built-in kinds. A value of 0 or less
		// leaves the message to the checks below.
		if (customRowProvider != null
				&& customRowProvider.getCustomChatRowType(TBMessage) > 0)
		{
			return 16 + customRowProvider.getCustomChatRowType(TBMessage);
		}
		if (TBMessage.getMessageType() == ChatMessageTypeEnum.TEXT)
		{
			return TBMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_TXT
					: MESSAGE_TYPE_SENT_TXT;
		}
		if (TBMessage.getMessageType() == ChatMessageTypeEnum.IMAGE)
		{
			return TBMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE
					: MESSAGE_TYPE_SENT_IMAGE;
		}
		if (TBMessage.getMessageType() == ChatMessageTypeEnum.FILE)
		{
			return TBMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_FILE
					: MESSAGE_TYPE_SENT_FILE;
		}
		if (TBMessage.getMessageType() == ChatMessageTypeEnum.SOUND)
		{
			return TBMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
					: MESSAGE_TYPE_SENT_VOICE;
		}
		if (TBMessage.getMessageType() == ChatMessageTypeEnum.LOCATION)
		{
			return TBMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION
					: MESSAGE_TYPE_SENT_LOCATION;
		}
		if (TBMessage.getMessageType() == ChatMessageTypeEnum.JITTER)
		{
			return TBMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_JITTER
					: MESSAGE_TYPE_SENT_JITTER;

		}
		if (TBMessage.getMessageType() == ChatMessageTypeEnum.REPEAL)
		{
			return TBMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_REPEAL
					: MESSAGE_TYPE_SENT_REPEAL;
		}
		return -1;// invalid
	}

	@SuppressWarnings("incomplete-switch")
	protected BaseChatRow createChatRow(Context cxt, ChatMessage TBMessage,
			int position) {
		BaseChatRow chatRow = null;
		// A non-null row from the provider is used as is, so the provider decides before the
		// built-in switch is reached.
		if (customRowProvider != null
				&& customRowProvider.getCustomChatRow(TBMessage, position,
						this) != null)
		{

			return customRowProvider.getCustomChatRow(TBMessage, position,
					this);
		}

		// Message types not listed here fall back to the text row.
		switch (TBMessage.getMessageType())
		{
		default:
		case TEXT:
			chatRow = new ChatRowText(cxt, mAccount, TBMessage, position, this);
			break;
		case IMAGE:
			chatRow = new ChatRowImage(cxt, mAccount, TBMessage, position,
					this);
			break;
		case SOUND:
			chatRow = new ChatRowVoice(cxt, mAccount, TBMessage, position,
					this);
			break;
		case FILE:
			chatRow = new ChatRowFile(cxt, mAccount, TBMessage, position, this);
			break;
		case UNKNOWN:
		case TIPS:
		case JITTER:
		case REPEAL:
			chatRow = new ChatRowNotification(cxt, mAccount, TBMessage,
					position, this);
			break;
		case NOTICE:
			chatRow = new ChatRowGroupNotice(cxt, mAccount, TBMessage,
					position, this);
			break;
		}

		return chatRow;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage tbmessage = getItem(position);
		tbmessage.setChatType(mChatType);
		BaseChatRow baseChatRow = null;
		if (convertView == null)
		{
			// A row is created only for a fresh slot. A recycled convertView is cast directly,
			// which relies on the list view recycling only within the same item view type.
			convertView = createChatRow(context, tbmessage, position);
			baseChatRow = (BaseChatRow) convertView;
		}
		else
		{
			baseChatRow = (BaseChatRow) convertView;
		}
		if (baseChatRow == null)
		{
			return convertView;
		}

		// Binding runs for both new and reused rows, so a reused row shows this position's message
		// and the current click listener.
		baseChatRow.setUpView(tbmessage, position, itemClickListener);
		return convertView;
	}

	public void setShowMyNick(boolean isShowMyNick) {
		this.isShowMyNick = isShowMyNick;
	}

	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}

	public void setMyBubbleBg(Drawable drawable) {
		this.myBubbleBg = drawable;
	}

	public void setOtherBuddleBg(Drawable otherBuddleBg) {
		this.otherBuddleBg = otherBuddleBg;
	}

	public void setItemClickListener(
			ChattingView.ChatViewListItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setCustomChatRowProvider(
			CustomChatRowProvider customChatRowProvider) {
		this.customRowProvider = customChatRowProvider;
	}

	public boolean isShowOtherNick()
	{
		return isShowOtherNick;
	}

	public void setShowOtherNick(boolean isShowOtherNick)
	{
		this.isShowOtherNick = isShowOtherNick;
	}

	public boolean isShowMyNick()
	{
		return isShowMyNick;
	}

	public boolean isShowAvatar()
	{
		return showAvatar;
	}

	public Drawable getMyBubbleBg()
	{
		return myBubbleBg;
	}

	public Drawable getOtherBuddleBg()
	{
		return otherBuddleBg;
	}

	public List<ChatMessage> getChatMessagesList()
	{
		return mChatMessagesList;
	}

	/**
	 * Puts the given messages at the front, ahead of what is already there, keeping their order:
	 * [c, d] with messages [a, b] becomes [a, b, c, d]. With clear set, the old entries are
	 * removed first. It does not call notifyDataSetChanged.
	 */
	public void setChatMessagesList(final List<ChatMessage> messages,
			boolean clear) {
		if (mChatMessagesList != null)
		{
			if (clear)
			{
				mChatMessagesList.clear();
			}
			mChatMessagesList.addAll(0, messages);
		}
	}

	/**
	 * Keeps the first copy of each message, as judged by ChatMessage's equals and hashCode, in
	 * input order: [a, b, a, c] gives [a, b, c]. The adapter's own list is not changed.
	 */
	public List<ChatMessage> removeDuplicateWithOrder(
			List<ChatMessage> messages) {
		Set<ChatMessage> set = new HashSet<ChatMessage>();
		List<ChatMessage> newList = new ArrayList<ChatMessage>();
		for (ChatMessage cd : messages)
		{
			if (set.add(cd))
			{
				newList.add(cd);
			}
		}
		return newList;
	}

	/**
	 * Before appending, an existing entry with the same id takes the incoming send state, but only
	 * when that state is not SUCCESS and the message is not recalled. The incoming message is
	 * appended in every case, so such an id then appears twice in the list.
	 */
	public void setChatMessages(final ChatMessage message) {

		// This scan runs on the calling thread before the add below changes the list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (ChatMessage item : mChatMessagesList)
				{
					if (item.getMsgId().equals(message.getMsgId())
							&& ChatSendStatusEnum.SUCCESS != message
									.getMessageState() && !message.getRecall())
					{
						updateMessage(message.getMsgId(),
								message.getMessageState());
						break;
					}
				}
			}
		}).run();
		mChatMessagesList.add(message);
		notifyDataSetChanged();
	}
	public void setRecallChatMessages(final ChatMessage message){
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (ChatMessage item : mChatMessagesList)
				{
					if (item.getMsgId().equals(message.getMsgId())
							&& message.getRecall())
					{
						// replaceAll matches by equals, so every entry equal to item is swapped
						// for message, not only the one found by id. Setting elements leaves the
						// list size unchanged during the loop.
						Collections.replaceAll(mChatMessagesList, item, message);
					}
				}
			}
		}).run();

		// Refresh runs after the replacement has finished.
		notifyDataSetChanged();
	}

	/**
	 * Replaces the held list with the caller's list itself, so later set, delete and update calls
	 * change that list too.
	 */
	public void setChatMessages(List<ChatMessage> message) {
		mChatMessagesList = message;
		notifyDataSetChanged();
	}

	public void deleteChatMessages(String msgId)
	{
		// Removing through the iterator avoids the ConcurrentModificationException that a removal
		// inside a for-each would raise. Every entry with this id is deleted, not just the first.
		Iterator<ChatMessage> iter = mChatMessagesList.iterator();
		while (iter.hasNext())
		{
			ChatMessage item = iter.next();
			if (item.getMsgId().equals(msgId))
			{
				iter.remove();
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Updates only the first entry with this id and marks its attachment, if any, as uploaded
	 * whatever the state. It does not notify, so setChatMessages relies on its own later
	 * notifyDataSetChanged.
	 */
	public void updateMessage(String msgId, ChatSendStatusEnum state){
		for (ChatMessage item : mChatMessagesList)
		{
			if(!item.getMsgId().equals(msgId)){
				continue;
			}
			if(item.getAttachment()!=null){
				item.getAttachment().setAttachmentState(ChatAttachmentStateEnum.UPLOAD_SUCCESSED);
			}
			item.setMessageState(state);
			break;
		}
	}

	/**
	 * Only the first match gets the new time. The list is refreshed even when no entry has this
	 * id.
	 */
	public void updateMessageTime(String msgId, long newTime){
		for (ChatMessage item : mChatMessagesList)
		{
			if(item.getMsgId().equals(msgId)){
				item.setTime(newTime);
				break;
			}
		}
		notifyDataSetChanged();
	}


	public void updateMessage(ChatMessage message, ChatSendStatusEnum state) {

		// Defaults to UPLOAD_SUCCESSED when the given message has no attachment. Otherwise the
		// given message's attachment state is copied onto the stored entry's attachment.
		ChatAttachmentStateEnum attachmentState=ChatAttachmentStateEnum.UPLOAD_SUCCESSED;
		String msgId=message.getMsgId();
		ChatAttachmentMsg attachment=message.getAttachment();
		if(attachment!=null){
			attachmentState=attachment.getAttachmentState();
		}
		for (ChatMessage messageItem : mChatMessagesList)
		{
			if(!messageItem.getMsgId().equals(msgId)){
				continue;
			}
			if(messageItem.getAttachment()!=null){
				messageItem.getAttachment().setAttachmentState(attachmentState);
			}
			messageItem.setMessageState(state);
			break;
		}
		notifyDataSetChanged();
	}

	/**
	 * Sets both states on the first entry with this id. The attachment state is skipped when that
	 * entry has no attachment.
	 */
	public void updateMessage(String msgId, ChatSendStatusEnum msgState,
			ChatAttachmentStateEnum attachmentState) {
		for (ChatMessage messageItem : mChatMessagesList)
		{
			if(!messageItem.getMsgId().equals(msgId)){
				continue;
			}
			if(messageItem.getAttachment()!=null){
				messageItem.getAttachment().setAttachmentState(attachmentState);
			}
			messageItem.setMessageState(msgState);
			break;
		}
		notifyDataSetChanged();
	}

	/**
	 * Swaps in the given attachment object on the first entry with this id and leaves the other
	 * entries untouched.
	 */
	public void updateMessage(String msgId, ChatAttachmentMsg attachment) {

		for (ChatMessage messageItem : mChatMessagesList)
		{
			if(messageItem.getMsgId().equals(msgId)){
				messageItem.setAttachment(attachment);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the entry at the end of the list, or null when the list is empty.
	 */
	public ChatMessage getLastMessage(){
		if(mChatMessagesList!=null&&mChatMessagesList.size()>0){
			return mChatMessagesList.get(getCount()-1);
		}
		return null;
	}

}
