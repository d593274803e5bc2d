/*
 * Fills a grid with one cell per group member followed by action cells: an add cell for everyone
 * and, when the constructor gets isAdmin true, a delete cell after it. getView reuses recycled
 * cells through a MemberViewHolder kept in each view's tag. For a member it shows the avatar, a
 * display name and at most one of an admin or inviting badge. Action cells are drawn from fixed
 * drawables and strings. setGroupMembers swaps the member list and redraws, and getCount adds the
 * action cells to the list's current size.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.AvatarCircleView;

public class GroupMembersGridViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<GroupMember> mMembers;
    private Context mContext;
    private Group mGroup;
    private boolean isAdmin;
    /**
     * Number of action cells after the members: 1 (add only) by default, 2 (add and delete) when
     * the constructor is told the viewer is an admin.
     */
    private int addItemCount = 1;

    public GroupMembersGridViewAdapter(Context context, Group group, boolean isAdmin) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mGroup = group;
        mMembers = mGroup.getMembers();
        this.isAdmin = isAdmin;
        if (isAdmin) {
            addItemCount = 2;
        }
    }

    @Override
    public int getCount() {
        // With 3 members and an admin this gives 5 cells: positions 0 to 2 are members, 3 is the
        // add cell and 4 is the delete cell.
        return mMembers.size() + addItemCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holder of the cell currently being bound; getView sets it afresh on every call before
     * touching any view in it.
     */
    private MemberViewHolder mMemberViewHolder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell looks up its child views once and stores the holder as its tag; a recycled
        // cell gets the same holder back from the tag instead of searching again.
        if (convertView == null) {
            mMemberViewHolder = new MemberViewHolder();
            convertView = mInflater.inflate(R.layout.item_gridview_members, null);
            mMemberViewHolder.headView = (AvatarCircleView) convertView.findViewById(R.id.img_group_member_head);
            mMemberViewHolder.memberName = (TextView) convertView.findViewById(R.id.tv_group_member_name);
            mMemberViewHolder.mGroupMemberAdminSign = (ImageView) convertView.findViewById(R.id.img_group_member_admin_sign);
            mMemberViewHolder.mGroupMemberInvitingSign = (TextView) convertView.findViewById(R.id.img_group_member_inviting_sign);
            convertView.setTag(mMemberViewHolder);
        } else {
            mMemberViewHolder = (MemberViewHolder) convertView.getTag();
        }

        if (position < mMembers.size()) {
            GroupMember member = mMembers.get(position);

            String memberName = member.getName();
            String email = member.getEmail();
            // A member with an empty name is labelled, and given an avatar, by the prefix of their
            // email.
            if (StringUtils.isEmpty(memberName)) {
                memberName = StringUtils.getEmailPrefix(email);
            }
            mMemberViewHolder.headView.setUserAvatarUrl(email, memberName, member.getThumbnailAvatar());
            mMemberViewHolder.memberName.setText(memberName);

            // Admin outranks invite, so a member flagged as both shows only the admin badge. Each
            // branch sets both badges because a recycled cell keeps whatever visibility it was
            // last given.
            if (member.isAdmin()) {
                mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.VISIBLE);
                mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
            } else if (member.isInvite()) {
                mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
                mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.VISIBLE);
            } else {
                mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
                mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
            }
        } else {
            // Action cells never show badges; both are cleared in case this recycled cell last
            // showed a member.
            mMemberViewHolder.mGroupMemberAdminSign.setVisibility(View.GONE);
            mMemberViewHolder.mGroupMemberInvitingSign.setVisibility(View.GONE);
            // The position equal to the member count is the add cell; the next one exists only
            // when addItemCount is 2.
            if (position == mMembers.size()) {
                GlideHelper.getInstance().loadUserHeadImage(mContext, mMemberViewHolder.headView, R.drawable.chat_group_set_member_add);
                mMemberViewHolder.memberName.setText(mContext.getString(R.string.chat_add));
            } else if (position == mMembers.size() + 1) {
                GlideHelper.getInstance().loadUserHeadImage(mContext, mMemberViewHolder.headView, R.drawable.chat_group_set_member_del);
                mMemberViewHolder.memberName.setText(mContext.getString(R.string.chat_del));
            }
        }

        return convertView;
    }

    /**
     * Replaces the list reference and redraws; the action cells move with the new size because
     * getCount reads it on every call.
     */
    public void setGroupMembers(List<GroupMember> members) {
        mMembers = members;
        notifyDataSetChanged();
    }

    public List<GroupMember> getGroupMembers() {
        return mMembers;
    }

    static class MemberViewHolder {
        ImageView mGroupMemberAdminSign;
        TextView mGroupMemberInvitingSign;
        AvatarCircleView headView;
        TextView memberName;
    }
}
