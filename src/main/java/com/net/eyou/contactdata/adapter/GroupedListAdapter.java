/*
 * Shows a two-section contact list in a RecyclerView: the first Contenter holds DomainEntity or
 * GroupEntity rows and the second holds UserEntity rows. The section index doubles as the child
 * view type, and binding switches on it, so the order of sections matters. In selectable mode each
 * user row gets a checkbox whose state comes from the emails given to setmSelectContacts.
 * Otherwise each user row gets write and chat icons whose clicks go to the registered listeners.
 * Section 1 also backs the letter index lookups at the end.
 */
package com.net.eyou.contactdata.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.model.DomainEntity;
import com.net.eyou.contactdata.model.GroupEntity;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.util.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.view.AvatarCircleView;

public class GroupedListAdapter extends GroupedRecyclerViewAdapter {
    /**
     * TYPE_GROUP and TYPE_USER equal the section indexes 0 and 1 that getChildViewType returns, so
     * binding can compare groupPosition against them directly.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_USER = 1;
    private static final int TYPE_USER_SELECTABLE = 2;
    /**
     * Sections in display order, where index 0 is bound as groups or domains and index 1 as users;
     * the constructor stores the caller's list itself rather than a copy.
     */
    private ArrayList<Contenter> mGroups;
    /**
     * Emails of contacts that show as checked in selectable mode; it stays empty until
     * setmSelectContacts replaces it.
     */
    private List<String> mSelectContacts = new ArrayList<>();

    private boolean isSelectable;
    private boolean isImEnable;
    private OnWriteClickListener mOnWriteClickListener;
    private OnMsgClickListener mOnMsgClickListener;
    private OnIsshowListener mOnIsshowListener;

    public GroupedListAdapter(Context context, ArrayList<Contenter> groups) {
        super(context);
        this.mGroups = groups;
    }

    @Override
    public int getGroupCount() {
        // A null section list reads as zero sections.
        return mGroups == null ? 0 : mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Object> users = mGroups.get(groupPosition).getData();
        // A section with null data counts as empty.
        return users == null ? 0 : users.size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // No section has a header or footer, so the header and footer bind methods below are not
        // reached for any row while these return false.
        return false;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.adapter_header;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        switch (viewType) {
            case TYPE_GROUP:
                return R.layout.adapter_group;
            case TYPE_USER:
                return R.layout.adapter_user;
            case TYPE_USER_SELECTABLE:
                return R.layout.adapter_user_select;
            default:
                return 0;

        }
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        Contenter group = mGroups.get(groupPosition);
        holder.setText(R.id.tv_header, group.getHeader());
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
        Contenter group = mGroups.get(groupPosition);
        holder.setText(R.id.tv_footer, group.getFooter());
    }

    @Override
    public void onBindChildViewHolder(final BaseViewHolder holder, final int groupPosition, final int childPosition) {
        // Reports the user count of section 1 on every child bind, in any section, so mGroups must
        // hold at least two sections.
        if (mOnIsshowListener != null) {
            List<Object> userList = mGroups.get(1).getData();
            mOnIsshowListener.OnIsshowClick(userList == null ? 0 : userList.size());
        }
        switch (groupPosition) {
            case TYPE_GROUP:
                // Guards against an empty section before reading the child.
                if (mGroups.get(groupPosition).getData().size()>0) {
                    Object contenter = mGroups.get(groupPosition).getData().get(childPosition);
                    // Domains show their display name, with null shown as empty text; any other
                    // row in this section is cast to GroupEntity.
                    if (contenter instanceof DomainEntity) {
                        DomainEntity group = (DomainEntity) contenter;
                        if (group.getDisplay_name() == null) {
                            holder.setText(R.id.tv_group_name, "");
                        } else {
                            holder.setText(R.id.tv_group_name, group.getDisplay_name());
                        }
                    } else {
                        GroupEntity temp = (GroupEntity) contenter;
                        holder.setText(R.id.tv_group_name, temp.getGroup_name());
                    }
                }


                break;
            case TYPE_USER:
                final UserEntity user = (UserEntity) mGroups.get(groupPosition).getData().get(childPosition);
                // Selection is rebuilt from mSelectContacts on each bind, so the check mark
                // follows that list rather than an earlier bind of the same user.
                user.setSelected(false);
                if (!isSelectable) {
                    ImageView ivWrite = (ImageView) holder.get(R.id.iv_user_write);
                    // The listeners capture the holder and positions of this bind and report them
                    // on click.
                    ivWrite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnWriteClickListener != null) {
                                mOnWriteClickListener.OnWriteClick(holder, groupPosition, childPosition);
                            }
                        }
                    });

                    ImageView ivMsg = (ImageView) holder.get(R.id.iv_user_chat);
                    // The chat icon shows only after setImEnable(true).
                    ivMsg.setVisibility(isImEnable ? View.VISIBLE : View.GONE);
                    ivMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnMsgClickListener != null) {
                                mOnMsgClickListener.OnMsgClick(holder, groupPosition, childPosition);
                            }
                        }
                    });
                } else {
                    if (mSelectContacts.size() > 0 && mSelectContacts.contains(user.getEmail())) {
                        user.setSelected(true);
                    }
                    CheckBox cb = (CheckBox) holder.get(R.id.cb_user_select);
                    cb.setChecked(user.isSelected());
                }

                //得到首字母
                holder.setText(R.id.tv_catagory, PinyinUtils.getLetter(user.getEmail()).toUpperCase());

                // The letter heading shows for the first user and wherever the letter differs from
                // the previous user's; if getLetter gives a, a and b for three users, it shows A
                // at 0, is hidden at 1 and shows B at 2.
                if (childPosition >= 1) {
                    UserEntity PlatInfoBean = (UserEntity) mGroups.get(groupPosition).getData().get(childPosition - 1);
                    if (PinyinUtils.getLetter(user.getEmail()).toUpperCase().equals(PinyinUtils.getLetter(PlatInfoBean.getEmail()).toUpperCase())) {
                        holder.setVisible(R.id.tv_catagory, false);
                    } else {
                        holder.setVisible(R.id.tv_catagory, true);
                    }
                } else {
                    holder.setVisible(R.id.tv_catagory, true);
                }

                AvatarCircleView avatar = (AvatarCircleView) holder.get(R.id.av_user_avatar);
                // Only the display name reaches the avatar view; the other two arguments are null.
                avatar.setUserAvatarUrl(null, user.getRn(), null);

                holder.setText(R.id.tv_user_name, user.getRn());
                holder.setText(R.id.tv_user_email, user.getEmail());
                break;
            default:
                break;
        }
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // In selectable mode section 1 uses the checkbox layout; in every other case the section
        // index itself is the view type.
        if (isSelectable) {
            if (groupPosition == 1) {
                return TYPE_USER_SELECTABLE;
            }
        } else {
            return groupPosition;
        }
        return groupPosition;
    }


    /**
     * Switches section 1 between checkbox rows and rows with write and chat icons; it is read by
     * getChildViewType and on each bind.
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    public void setImEnable(boolean imEnable) {
        isImEnable = imEnable;
    }

    public void setmOnWriteClickListener(OnWriteClickListener onWriteClickListener) {
        mOnWriteClickListener = onWriteClickListener;
    }

    public void setmOnMsgClickListener(OnMsgClickListener onMsgClickListener) {
        mOnMsgClickListener = onMsgClickListener;
    }

    public interface OnWriteClickListener {
        void OnWriteClick(BaseViewHolder helper, int groupPosition, int childPosition);
    }

    public interface OnMsgClickListener {
        void OnMsgClick(BaseViewHolder helper, int groupPosition, int childPosition);
    }


    /**
     * One section: optional header and footer text plus its rows as plain Objects, which the
     * adapter casts according to the section index.
     */
    public static class Contenter {
        private String header;
        private String footer;
        private List<Object> data;

        public Contenter(String header, String footer, ArrayList<Object> data) {
            this.header = header;
            this.footer = footer;
            this.data = data;
        }

        /**
         * Leaves the footer null.
         */
        public Contenter(String header, ArrayList<Object> data) {
            this.header = header;
            this.data = data;
        }

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public String getFooter() {
            return footer;
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }

        public List<Object> getData() {
            return data;
        }

        public void setData(List<Object> data) {
            this.data = data;
        }
    }


    /**
     * Emails compared with UserEntity.getEmail while binding in selectable mode.
     */
    public void setmSelectContacts(List<String> selectContacts) {
        this.mSelectContacts = selectContacts;
    }

    /**
     * Receives the number of users in section 1 on every child bind.
     */
    public interface OnIsshowListener {
        void OnIsshowClick(int position);
    }

    public void setOnIsshowListener(OnIsshowListener onIsshowListener) {
        mOnIsshowListener = onIsshowListener;
    }

    public int getSectionForPosition(int position) {
        // Returns the char code of the first sort letter of the user at position in section 1,
        // without upper-casing; a sort string starting with 'A' gives 65.
        return ((UserEntity) mGroups.get(1).getData().get(position)).getSortLetters().charAt(0);
    }

    public int getPositionForSection(int section) {
        // Scans section 1 in order and returns the first user whose upper-cased first sort letter
        // equals section, or -1 when none does; section 66 ('B') matches a user sorted under b or
        // B.
        for (int i = 0; i < mGroups.get(1).getData().size(); i++) {
            UserEntity ne = (UserEntity) mGroups.get(1).getData().get(i);
            String sortStr = ne.getSortLetters().toUpperCase();
            char firstChar = sortStr.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

}
