/*
 * Wraps a conversation list adapter in the header-and-footer adapter base and passes account and
 * conversation data straight through to it.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.framework.view.recycleview.HeaderFooterAdapter;

public class ConversationHeaderFooterAdapter extends HeaderFooterAdapter
{

	protected ConversationListAdapter mAdapter;

	@SuppressWarnings("rawtypes")
	public ConversationHeaderFooterAdapter(RecyclerView.Adapter adapter) {
		super(adapter);
		// The cast requires the wrapped adapter to be a ConversationListAdapter; any other adapter
		// fails here with a ClassCastException.
		mAdapter = (ConversationListAdapter) adapter;
	}

	public void setAccount(ChatAccount account) {
		mAdapter.setAccount(account);
	}

	public void setDatas(List<Conversation> list) {
		mAdapter.setDatas(list);
	}
}
