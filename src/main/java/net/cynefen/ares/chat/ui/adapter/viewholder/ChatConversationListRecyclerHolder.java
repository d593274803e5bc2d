/*
 * Holds the views of one conversation-list row so the adapter can fill them without looking them
 * up again for each bind.
 */
package net.cynefen.ares.chat.ui.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.framework.view.recycleview.BaseViewHolder;

public class ChatConversationListRecyclerHolder extends BaseViewHolder {
    public TextView mTextViewChatName;
    public TextView mTextViewChatPreview;
    public TextView mTextViewChatTime;
    public TextView mTextViewUnreadCount;
    public LinearLayout mConversationLayout;
    public RelativeLayout mRelativeLayoutImageview;
    public ImageView mImageViewNoNotify;
    public AvatarCircleView mAvatarCircleView;

    /**
     * Only passes the view to the base holder; every view field here stays null, so code that
     * binds rows needs the two-argument constructor.
     */
    public ChatConversationListRecyclerHolder(View itemView) {
        super(itemView);
    }

    /**
     * Finds the row's layout, name, preview, time, unread count, avatar, avatar container and
     * no-notify icon, then hands the context and the avatar container to the base holder's
     * createUnreadCountView and createLogoPromptView. Those calls come last because they need
     * mRelativeLayoutImageview already found.
     */
    public ChatConversationListRecyclerHolder(Context mContext, View itemView) {
        super(itemView);
        mConversationLayout = (LinearLayout) itemView.findViewById(R.id.layout_conversation);
        mTextViewChatName = (TextView) itemView.findViewById(R.id.textView_chat_name);
        mTextViewChatPreview = (TextView) itemView.findViewById(R.id.textView_chat_preview);
        mTextViewChatTime = (TextView) itemView.findViewById(R.id.textView_chat_time);
        mTextViewUnreadCount = (TextView) itemView.findViewById(R.id.textView_chat_unread_count);
        mAvatarCircleView = (AvatarCircleView) itemView.findViewById(R.id.imageView_head);
        mRelativeLayoutImageview = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_imageview);
        mImageViewNoNotify = (ImageView) itemView.findViewById(R.id.img_no_notify);
        createUnreadCountView(mContext, mRelativeLayoutImageview);
        createLogoPromptView(mContext, mRelativeLayoutImageview);
    }
}
