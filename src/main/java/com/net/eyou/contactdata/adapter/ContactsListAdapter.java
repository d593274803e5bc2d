/*
 * Feeds a RecyclerView with one flat list of three sections: group entry rows from the string
 * list, then recent contacts, then recommended contacts, both taken from RecentContacts. A
 * position is mapped to its section by subtracting the sizes of the sections before it. The same
 * arithmetic is repeated in binding and in each click listener. Group rows open the grouped
 * company list or the cloud contacts screen, and contact rows open the contact's info screen or a
 * compose screen addressed to them.
 */
package com.net.eyou.contactdata.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactActivity;
import com.net.eyou.contactdata.database.RecentContacts;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.activity.GroupedListActivity;

import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.uitools.ToastUtil;

public class ContactsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<String> list;
    Context context;
    RecentContacts recentContacts;
    LayoutInflater mInflater;
    private final static int TYPE_GROUP=0;
    private final static int TYPE_USER=1;
    /**
     * The default account is read once in the constructor, so clicks use that account even if the
     * default changes later.
     */
    private Account mAccount;
    /**
     * Set on each group row bind to the company contacts title and read later by the click
     * listener to tell the company row from the other group row.
     */
    private String conentTitle;
    private AccountManager mAccountManager;
    OnItemClickListener mOnItemClickListener;

    public ContactsListAdapter(Context context,List<String> list, RecentContacts recentContacts){
        this.context = context;
        this.list = list;
        this.recentContacts = recentContacts;
        mInflater=LayoutInflater.from(context);
        mAccountManager = AccountManager.getInstance(context);
        mAccount = mAccountManager.getDefaultAccount();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the last group string are contact rows; with two group strings, positions
        // 0 and 1 are group rows and position 2 is the first contact row.
        if(position > list.size()-1) {
            return TYPE_USER;
        }else {
            return TYPE_GROUP;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Group rows and contact rows use different layouts and holder types, and onBindViewHolder
        // tells them apart by holder class.
        if(viewType == TYPE_GROUP) {
            View view= mInflater.inflate(R.layout.adapter_contactitem,parent,false);
            return new RecyclerViewViewHolder(view);
        }else {
            View view= mInflater.inflate(R.layout.adapter_contactlistitem,parent,false);
            return new RecyclerViewViewHolderUser(view);
        }
    }

    /**
     * Each bind sets new click listeners that capture this bind's position, so a recycled holder
     * acts on the position it was last bound to. The lists are read again at click time, so they
     * must still hold that item then.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


        if(holder instanceof RecyclerViewViewHolder){
            ((RecyclerViewViewHolder) holder).contactlist_item_group.setText(list.get(position));
            // The match is by text: a group string equal to the company contacts resource gets the
            // enterprise icon and opens the grouped list, and any other string gets the recent
            // icon.
            conentTitle = context.getString(R.string.mc_contact_company);
            if (list.get(position).equals(conentTitle)){
                ((RecyclerViewViewHolder) holder).contactlist_item_photo.setImageResource(R.mipmap.enterprisecontactsicon);
            } else {
                ((RecyclerViewViewHolder) holder).contactlist_item_photo.setImageResource(R.mipmap.recentcontacticon);
            }
            ((RecyclerViewViewHolder) holder).contactlist_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(list.get(position).equals(conentTitle)){
                        // Casting to Activity requires the adapter to be built with an Activity
                        // context.
                        GroupedListActivity.actionShow((Activity) context);
                    }else {
                        // Personal contacts need a CardDAV config with a non-empty host; without
                        // one a toast is shown instead of opening the cloud contacts screen.
                        if(mAccount.getConfig().getCarddav()==null||"".equals(mAccount.getConfig().getCarddav().getHost())){
                            ToastUtil.showToast(context,"暂未配置个人通讯录功能");
                        }else {
                            CloudContactActivity.actionShow((Activity)context);
                        }

                    }
                }
            });

        }else if (holder instanceof RecyclerViewViewHolderUser){
            ((RecyclerViewViewHolderUser)holder).iv_recent_write.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The compose screen gets the contact's address under toaddress and name under
                    // mailname, taken from whichever section the position falls in.
                    Intent intent = new Intent(context,MailComposeActivity.class);
                    // Positions at or past the group and recent counts combined are recommended
                    // contacts. With 2 group strings and 3 recent contacts, position 6 gives
                    // recommended index 6 - 5 = 1, while position 4 gives recent index 4 - 2 = 2.
                    if(position>=list.size()+recentContacts.getRecent_contacts().size()){
                        int a =position- (list.size()+recentContacts.getRecent_contacts().size());
                        intent.putExtra("toaddress",recentContacts.getRecommended_contacts().get(a).getEi());
                        intent.putExtra("mailname",recentContacts.getRecommended_contacts().get(a).getName());
                    } else {
                        int a =position- list.size();
                        intent.putExtra("toaddress",recentContacts.getRecent_contacts().get(a).getEi());
                        intent.putExtra("mailname",recentContacts.getRecent_contacts().get(a).getName());
                    }

                    context.startActivity(intent);
                }
            });
            ((RecyclerViewViewHolderUser)holder).iv_recent_chat.setVisibility(View.GONE);
            ((RecyclerViewViewHolderUser)holder).contactlist_rel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The info screen gets the contact's email, name and a type of list, whichever
                    // section the contact comes from.
                    Intent intent =new Intent(context, ContactInfoActivity.class);
                    if(position>=list.size()+recentContacts.getRecent_contacts().size()){
                        int a =position- (list.size()+recentContacts.getRecent_contacts().size());
                        intent.putExtra("contact_email",recentContacts.getRecommended_contacts().get(a).getEi());
                        intent.putExtra("contact_name",recentContacts.getRecommended_contacts().get(a).getName());
                        intent.putExtra("type","list");
                    } else {
                        int a =position- list.size();
                        intent.putExtra("contact_email",recentContacts.getRecent_contacts().get(a).getEi());
                        intent.putExtra("contact_name",recentContacts.getRecent_contacts().get(a).getName());
                        intent.putExtra("type","list");
                    }
                    context.startActivity(intent);
                }
            });
            // Binding uses the same section split as the click listeners: past the group and
            // recent counts the row shows a recommended contact, otherwise a recent one.
            if(position>=list.size()+recentContacts.getRecent_contacts().size()){
                int a =position-(list.size()+recentContacts.getRecent_contacts().size());
                // Only the first row of the recommended section shows its header; the others hide
                // it, which also clears a header left on a recycled holder.
                if (position==list.size()+recentContacts.getRecent_contacts().size()){
                    ((RecyclerViewViewHolderUser)holder).tv_recent_contact.setVisibility(View.VISIBLE);
                    ((RecyclerViewViewHolderUser)holder).tv_recent_contact.setText("常用联系人");
                } else {
                    ((RecyclerViewViewHolderUser)holder).tv_recent_contact.setVisibility(View.GONE);
                }
                ((RecyclerViewViewHolderUser)holder).tv_recent_name.setText(recentContacts.getRecommended_contacts().get(a).getName());
                ((RecyclerViewViewHolderUser)holder).tv_recent_email.setText(recentContacts.getRecommended_contacts().get(a).getEi());
                ((RecyclerViewViewHolderUser)holder).av_recent_avatar.setUserAvatarUrl(null, recentContacts.getRecommended_contacts().get(a).getEi(),null);
            }else {
                // With 2 group strings, position 2 is recent index 0 and position 3 is recent
                // index 1.
                int a =position-list.size();
                // The first recent row, at position list.size(), carries the recent section's
                // header.
                if (position==list.size()){
                    ((RecyclerViewViewHolderUser)holder).tv_recent_contact.setVisibility(View.VISIBLE);
                    ((RecyclerViewViewHolderUser)holder).tv_recent_contact.setText("最近联系人");
                } else {
                    ((RecyclerViewViewHolderUser)holder).tv_recent_contact.setVisibility(View.GONE);
                }
                ((RecyclerViewViewHolderUser)holder).tv_recent_name.setText(recentContacts.getRecent_contacts().get(a).getName());
                ((RecyclerViewViewHolderUser)holder).tv_recent_email.setText(recentContacts.getRecent_contacts().get(a).getEi());
                ((RecyclerViewViewHolderUser)holder).av_recent_avatar.setUserAvatarUrl(null, recentContacts.getRecent_contacts().get(a).getEi(),null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The total is the three section sizes added, so both RecentContacts lists must be
        // non-null; 2 groups, 3 recent and 4 recommended give 9 rows.
        return list.size()+recentContacts.getRecent_contacts().size()+recentContacts.getRecommended_contacts().size();
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener=listener;
    }

    /**
     * Holder for a group entry row: its clickable container, icon and title.
     */
    public class RecyclerViewViewHolder extends RecyclerView.ViewHolder{
        LinearLayout contactlist_layout;
        ImageView contactlist_item_photo;
        TextView contactlist_item_group;
        public RecyclerViewViewHolder(View itemView) {
            super(itemView);
            contactlist_layout=itemView.findViewById(R.id.contactlist_layout);
            contactlist_item_photo=itemView.findViewById(R.id.contactlist_item_photo);
            contactlist_item_group=itemView.findViewById(R.id.contactlist_item_group);
        }
    }

    /**
     * Holder for a contact row with its section header, avatar, name, email, action icons and
     * clickable container.
     */
    public  class RecyclerViewViewHolderUser extends RecyclerView.ViewHolder{
        TextView tv_recent_contact;
        AvatarCircleView av_recent_avatar;
        TextView tv_recent_name;
        TextView tv_recent_email;
        ImageView iv_recent_chat;
        ImageView iv_recent_write;
        LinearLayout lin_top;
        RelativeLayout contactlist_rel;
        public RecyclerViewViewHolderUser(View itemView) {
            super(itemView);
            tv_recent_contact=itemView.findViewById(R.id.tv_recent_contact);
            av_recent_avatar=itemView.findViewById(R.id.av_recent_avatar);
            tv_recent_name=itemView.findViewById(R.id.tv_recent_name);
            tv_recent_email=itemView.findViewById(R.id.tv_recent_email);
            iv_recent_chat=itemView.findViewById(R.id.iv_recent_chat);
            iv_recent_write=itemView.findViewById(R.id.iv_recent_write);
            lin_top=itemView.findViewById(R.id.lin_top);
            contactlist_rel=itemView.findViewById(R.id.contactlist_rel);
        }
    }

    interface OnItemClickListener{
        void onItemClick(View view,int position,List<String> list);
    }
}
