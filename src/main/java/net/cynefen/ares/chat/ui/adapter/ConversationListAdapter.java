/*
 * A RecyclerView adapter over a Conversation list that it shares with the caller. onBindViewHolder
 * fills a reused row from one Conversation and rebinds three listeners each time: a tap and a long
 * press go to the OnItemClickListener, and an avatar tap goes to ViewOnClick. preview builds the
 * second line: a draft first, then a fixed label for media types, then the raw text. removeItem
 * refreshes the list, but setDatas does not, so after setDatas the caller must call
 * notifyDataSetChanged itself.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.ui.adapter.viewholder.ChatConversationListRecyclerHolder;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.util.TimeShowHelper;
import net.cynefen.ares.framework.view.recycleview.OnItemClickListener;

/**
 * The rows of the conversation list: avatar with the unread count, name, the last message (or
 * the draft) and its time; a pinned conversation is shaded, a muted one shows the mute mark.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ChatConversationListRecyclerHolder> {

    private final Context mContext;
    /**
     * Passed back to the item listeners as the parent view of the tapped row.
     */
    private final RecyclerView mRecyclerView;
    private ChatAccount mAccount;
    /**
     * The same list object as the caller's, so changes made through getDatas show up here at the
     * next refresh.
     */
    private List<Conversation> mDatas;
    private OnItemClickListener<Conversation> mOnItemClickListener;
    private ViewOnClick mViewOnClick;

    public ConversationListAdapter(Context context, ChatAccount account, List<Conversation> datas, RecyclerView recyclerView) {
        mContext = context;
        mAccount = account;
        mDatas = datas;
        mRecyclerView = recyclerView;
    }

    public void setAccount(ChatAccount account) {
        mAccount = account;
    }

    public List<Conversation> getDatas() {
        return mDatas;
    }

    /**
     * Does not notify; call notifyDataSetChanged afterwards or the rows keep the old data.
     */
    public void setDatas(List<Conversation> datas) {
        mDatas = datas;
    }

    /**
     * Removes by equals. A conversation not in the list leaves it unchanged, but every row is
     * still rebound.
     */
    public void removeItem(Conversation conversation) {
        mDatas.remove(conversation);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<Conversation> listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The listener of a tap on a row's avatar.
     */
    public void setViewOnClick(ViewOnClick viewOnClick) {
        mViewOnClick = viewOnClick;
    }

    @Override
    public int getItemCount() {
        // mDatas must be non-null, because size() is called on it directly.
        return mDatas.size();
    }

    @Override
    public ChatConversationListRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_conversation_list, parent, false);
        return new ChatConversationListRecyclerHolder(mContext, view);
    }

    @Override
    public void onBindViewHolder(final ChatConversationListRecyclerHolder holder, int position) {
        final Conversation conversation = mDatas.get(position);
        // Falls back to the peer id when the nickname is null or empty. The same name is passed to
        // the avatar along with the peer id and the avatar URL.
        String name = StringUtils.isEmpty(conversation.getUserNickName())
                ? conversation.getPeerId() : conversation.getUserNickName();
        holder.mTextViewChatName.setText(name);
        holder.mAvatarCircleView.setUserAvatarUrl(conversation.getPeerId(), name, conversation.getUserAvatar());
        holder.mTextViewChatPreview.setText(preview(conversation));
        // A send time of 0 or less leaves the time blank instead of formatting it.
        holder.mTextViewChatTime.setText(conversation.getLastMsgSendTime() > 0
                ? TimeShowHelper.getTimeShowString(conversation.getLastMsgSendTime()) : "");
        holder.setUnreadCount(conversation.getUnreadCount());
        // Only an explicit FALSE shows the mute mark, so null counts as notifications on;
        // Boolean.FALSE.equals also avoids unboxing a null.
        holder.mImageViewNoNotify.setVisibility(Boolean.FALSE.equals(conversation.getNotificationBarAlert())
                ? View.VISIBLE : View.GONE);
        // Likewise, only an explicit TRUE shades a pinned row, and null stays white.
        holder.mConversationLayout.setBackgroundResource(Boolean.TRUE.equals(conversation.getSticked())
                ? R.color.chat_conversation_sticked : R.color.white);

        // Listeners are reset on every bind because holders are reused; each one captures the
        // conversation of this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // getAdapterPosition gives the position as it is now rather than at bind time;
                    // it can be NO_POSITION (-1) while the layout is changing.
                    mOnItemClickListener.onItemClick(mRecyclerView, v, conversation, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when there is no listener, so the long press is not consumed.
                return mOnItemClickListener != null
                        && mOnItemClickListener.onItemLongClick(mRecyclerView, v, conversation, holder.getAdapterPosition());
            }
        });
        holder.mAvatarCircleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewOnClick != null) {
                    mViewOnClick.onViewClick(holder, conversation);
                }
            }
        });
    }

    private String preview(Conversation conversation) {
        // A non-empty draft wins over the last message; for example, the draft "hi" is shown
        // through the chat_draft format string.
        if (!StringUtils.isEmpty(conversation.getDraft())) {
            return mContext.getString(R.string.chat_draft, conversation.getDraft());
        }
        String content = conversation.getLastMsgContent();
        // A null type keeps the raw content, and so does any type not listed below.
        if (conversation.getLastMsgType() != null) {
            switch (conversation.getLastMsgType()) {
                case IMAGE:
                    content = mContext.getString(R.string.msg_img);
                    break;
                case SOUND:
                    content = mContext.getString(R.string.msg_voice);
                    break;
                case FILE:
                    content = mContext.getString(R.string.msg_att);
                    break;
                case LOCATION:
                    content = mContext.getString(R.string.msg_location);
                    break;
                default:
                    break;
            }
        }
        // Never returns null, so setText always receives a string.
        return content == null ? "" : content;
    }

    /**
     * Also receives the holder, so the handler can work with that row's views.
     */
    public interface ViewOnClick {
        void onViewClick(ChatConversationListRecyclerHolder holder, Conversation item);
    }
}
