/*
 * A ListView adapter over a group's members that reuses row views. It labels the signed-in
 * account's own row with R.string.me. In check-box mode it records each row's checked state by
 * position in a SparseBooleanArray, and getCheckedMmebers maps those positions back onto the
 * current member list. Because checks are keyed by position and not by member, call
 * initCheckBoxMap whenever the list is replaced.
 */
package net.cynefen.ares.chat.ui.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.view.AvatarCircleView;

/**
 * The list of a group's members; with check boxes, the members to remove are checked in it.
 */
public class GroupMembersAdapter extends BaseAdapter {

    private final Context mContext;
    private final ChatAccount mAccount;
    private final boolean mIsCheckBox;
    private List<GroupMember> mMembers;
    /**
     * Maps a position to its checked state; absent positions read as false.
     */
    private SparseBooleanArray mChecked = new SparseBooleanArray();

    public GroupMembersAdapter(Context context, ChatAccount account, List<GroupMember> members, boolean isCheckBox) {
        mContext = context;
        mAccount = account;
        mMembers = members;
        mIsCheckBox = isCheckBox;
    }

    public List<GroupMember> getMembers() {
        return mMembers;
    }

    public void setMembers(List<GroupMember> members) {
        mMembers = members;
        notifyDataSetChanged();
    }

    /**
     * Unchecks every row, for a list of the given size.
     */
    public void initCheckBoxMap(int size) {
        // size is only a capacity hint: the new map is empty, so every row reads as unchecked.
        mChecked = new SparseBooleanArray(size);
    }

    public List<GroupMember> getCheckedMmebers() {
        List<GroupMember> checked = new ArrayList<>();
        // Walks positions 0 to size-1; with checks at 0 and 2 out of four members, members 0 and 2
        // are returned in list order.
        for (int i = 0; i < mMembers.size(); i++) {
            if (mChecked.get(i)) {
                checked.add(mMembers.get(i));
            }
        }
        return checked;
    }

    @Override
    public int getCount() {
        return mMembers.size();
    }

    @Override
    public GroupMember getItem(int position) {
        return mMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group_member, parent, false);
        }
        GroupMember member = getItem(position);
        // When the name is null or empty, it falls back to what StringUtils.getEmailPrefix derives
        // from the email.
        String name = StringUtils.isEmpty(member.getName()) ? StringUtils.getEmailPrefix(member.getEmail()) : member.getName();
        // The member's email must be non-null, as equals is called on it. The own row's name is
        // replaced for both the label and the avatar.
        if (member.getEmail().equals(mAccount.getEmail())) {
            name = mContext.getString(R.string.me);
        }
        ((AvatarCircleView) convertView.findViewById(R.id.img_member_head))
                .setUserAvatarUrl(member.getEmail(), name, member.getThumbnailAvatar());
        ((TextView) convertView.findViewById(R.id.tv_member_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.tv_member_email)).setText(member.getEmail());
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_member);
        checkBox.setVisibility(mIsCheckBox ? View.VISIBLE : View.GONE);
        // Detach the old listener first: a reused row's listener still holds the previous row's
        // position, and setChecked would otherwise write this row's state into that position.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(mChecked.get(position));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the position captured at this bind; this is why the listener is replaced
                // on every getView.
                mChecked.put(position, isChecked);
            }
        });
        return convertView;
    }
}
