/*
 * Supplies a pinned-section list of conversations that an item can be forwarded to, with a header
 * row at position 0. The constructor and setForwardConversations both insert a blank Conversation
 * at index 0, so adapter positions and list indices match. getView shows the "recent" header for
 * position 0 and a conversation row for every other position. getItemViewType gives position 0
 * type 1, which isItemViewTypePinned reports as the pinned type.
 */
package net.cynefen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ares.account.Account;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.framework.view.PinnedSectionListView;

public class ForwardAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * View type values: ITEM for conversation rows, SECTION for the header at position 0.
     */
    public static final int ITEM=0;
    public static final int SECTION=1;

    private List<Conversation> mForwardConversations;
    private Context mContext;
    private Account mAccount;


    /**
     * Starts with a list holding only the blank header entry, so getCount is 1 before any
     * conversations are set.
     */
    public ForwardAdapter(Context context, Account account){
        this.mContext=context;
        this.mAccount=account;
        mForwardConversations =new ArrayList<>();
        addFirstItem();
    }


    @Override
    public int getCount() {
        return mForwardConversations.size();
    }

    /**
     * Returns null, so conversations are read through getForwardConversations instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * One layout holds both the header and the conversation row, and visibility toggles choose
     * which one shows. Both branches set all three toggles, so a recycled view never keeps the
     * other row kind's state.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder vh=null;
        if(convertView==null){
            vh=new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_forword, null);
            vh.forwordRecentLayout=(LinearLayout)convertView.findViewById(R.id.ly_forword_recent);
            vh.forwordLayout=(LinearLayout)convertView.findViewById(R.id.ly_forword);
            vh.forwardHeadImg=(AvatarCircleView)convertView.findViewById(R.id.img_forward_head);
            vh.forwardName=(TextView)convertView.findViewById(R.id.tv_forward_name);
            vh.forwordLineView=convertView.findViewById(R.id.view_forword_line);
            convertView.setTag(vh);
        }else{
            vh=(ViewHolder)convertView.getTag();
        }
        // Position 0 is the blank placeholder, so no Conversation fields are read for it.
        if (i==0){

            vh.forwordRecentLayout.setVisibility(View.VISIBLE);
            vh.forwordLayout.setVisibility(View.GONE);
            vh.forwordLineView.setVisibility(View.GONE);
        }else{
            vh.forwordRecentLayout.setVisibility(View.GONE);
            vh.forwordLayout.setVisibility(View.VISIBLE);
            vh.forwordLineView.setVisibility(View.VISIBLE);
            Conversation conversation= mForwardConversations.get(i);
            vh.forwardName.setText(conversation.getUserNickName());
            // A group chat with no avatar URL gets the bundled group icon through GlideHelper.
            // Every other case passes the peer id, nickname and avatar URL to the avatar view.
            if(conversation.getChatType()== ChatTypeEnum.CHAT_GROUP){
                if(StringUtils.isEmpty(conversation.getUserAvatar())){
                    GlideHelper.getInstance().loadUserHeadImage(mContext,vh.forwardHeadImg,mContext.getResources().getDrawable(R.mipmap.icon_group_chat_head));
                }else {
                    vh.forwardHeadImg.setUserAvatarUrl(conversation.getPeerId(),conversation.getUserNickName(),conversation.getUserAvatar());
                }
            }else{
                vh.forwardHeadImg.setUserAvatarUrl(conversation.getPeerId(),conversation.getUserNickName(),conversation.getUserAvatar());
            }
        }
        return convertView;
    }

    /**
     * Inserts the blank header into the given list itself, so the caller's list grows by one. For
     * example, 3 conversations become 4 rows, the first being the header.
     */
    public void setForwardConversations(List<Conversation> forwardConversations){
        this.mForwardConversations = forwardConversations;
        addFirstItem();
        notifyDataSetChanged();
    }

    private void addFirstItem(){
        //添加第一个空对象，方便给最近会话增加一个头布局
        mForwardConversations.add(0,new Conversation());
    }

    /**
     * Returns the live list, including the blank entry at index 0, so its indices match adapter
     * positions.
     */
    public List<Conversation> getForwardConversations(){
        return this.mForwardConversations;
    }


    /**
     * Returns SECTION for position 0 and ITEM for all others, the two types counted by
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        return position==0 ? 1:0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType==1;
    }

    class ViewHolder{

        LinearLayout forwordRecentLayout;
        LinearLayout forwordLayout;
        AvatarCircleView forwardHeadImg;
        TextView forwardName;
        View forwordLineView;
    }


}
