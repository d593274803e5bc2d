/*
 * Backs a list of contacts that share the user's mail domain, with sticky letter headers, an
 * alphabet index, optional multi-select, invitations and swipe actions. setDatas groups the
 * incoming contacts by first character through ContactUtil, rebuilds the letter-to-position map
 * and pushes the index letters to the fragment before refreshing the list. getView reads that map
 * to decide which row opens each letter group, and in Select mode it reads the ContactSelector to
 * mark selected rows. Positions in the map count from the first adapter row, so methods facing the
 * ListView add or subtract its header view count. Row actions go to ContactManager keyed by the
 * contact's email, using the account that was default when the adapter was built.
 */
package com.net.eyou.contactdata.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.fragment.SameDomainContactFragment;
import com.net.eyou.contactdata.ui.interfaces.ContactSelector;
import com.net.eyou.contactdata.ui.view.stickyheaderlistview.StickyHeaderListView;
import com.net.eyou.contactdata.util.ContactUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.contact.callback.SendInvitationEmailCallback;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.framework.view.swipemenu.SwipeRightLayout;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.CharUtils;

/**
 * <pre>
 * Description  : 同域联系人
 * </pre>
 */
public class SameDomainContactAdapter extends BaseContactSelectorAdapter implements StickyHeaderListView.StickyHeaderListAdapter {
    /**
     * Receives the index letters whenever the data is replaced; when it is null the index is
     * simply not updated.
     */
    private SameDomainContactFragment mSameDomainContactFragment;
    /**
     * Starts empty so getCount and getView work before the first setDatas; after that it holds the
     * grouped list ContactUtil returns.
     */
    private List<ContactInfoWrapper> datas = new ArrayList<>();
    private LayoutInflater layoutInflater;
    /**
     * Maps each group letter to the adapter position of that group's first row; stays null until
     * setDatas runs.
     */
    private Map<Character, Integer> letterPositionMap;
    private Context mContext;
    /**
     * Source of selected emails in Select mode; it must be set through setmContactSelector before
     * rows are bound in that mode.
     */
    private ContactSelector mContactSelector;
    /**
     * Default account read once in the constructor; its email hides the invite option on the
     * user's own row, and it is passed to the importance and delete calls.
     */
    private Account mAccount;
    /**
     * Used only for its header view count, which separates ListView positions from adapter
     * positions.
     */
    private ListView mListView;
    private SameDomainContactFragment.WorkMode mWorkMode;
    private ContactManager mContactManager;

    //NOTE index0 为normal颜色，index 1为highlight颜色
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;


    /**
     * Resolves the normal and highlight colors once here so getView does not look up resources for
     * every row.
     */
    public SameDomainContactAdapter(Context context,
                                    SameDomainContactFragment.WorkMode workMode,
                                    SameDomainContactFragment sameDomainContactFragment,
                                    ListView lv) {
        this.layoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mWorkMode = workMode;
        this.mSameDomainContactFragment = sameDomainContactFragment;
        this.mListView = lv;
        this.mAccount = AccountManager.getInstance(context).getDefaultAccount();
        this.mContactManager = ContactManager.getInstance();

        mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);


        mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }

    @Override
    public boolean isGroupHeader(int position) {
        // The map holds adapter positions, so the ListView position is shifted back by the header
        // count; with two headers, list position 5 matches a group that starts at adapter row 3.
        if (letterPositionMap != null) {
            position = position - mListView.getHeaderViewsCount();
            return letterPositionMap.values().contains(position);
        }
        return false;
    }

    @Override
    public int getStickyHeaderViewResorceId(int position) {
        // Every group header lives in the same group_letter_ll view, so the position is not needed
        // to pick it.
        return R.id.group_letter_ll;
    }

    /**
     * Converts an index letter to a ListView position for scrolling: -1 when no contact starts
     * with that letter, otherwise the group's first row plus the header count, so a group at row 3
     * under one header gives 4.
     */
    public int letterToPosition(char c) {
        Integer integer = letterPositionMap.get(c);
        if (integer == null) {
            return -1;
        }
        return integer + mListView.getHeaderViewsCount();
    }

    public void setDatas(List<ContactInfoWrapper> datas) {
        // A null list is treated as empty, which leaves the map empty and clears the index letters
        // below.
        this.datas = ContactUtil.groupContactsByFirstChar((datas == null) ? new ArrayList<ContactInfoWrapper>() : datas);
        // Rebuilt before notifyDataSetChanged because getView and isGroupHeader read it while the
        // list redraws.
        this.letterPositionMap = letterPositionMap(this.datas);
        if (mSameDomainContactFragment != null && letterPositionMap.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Letters are taken in the map's key order, and toAlphabeticalString turns them into
            // the text the fragment shows in its index view.
            for (Character c : letterPositionMap.keySet()) {
                sb.append(c);
            }
            String inexText = ContactUtil.toAlphabeticalString(sb.toString());
            mSameDomainContactFragment.updateIndexViewLetters(inexText);
        } else if (mSameDomainContactFragment != null) {
            mSameDomainContactFragment.updateIndexViewLetters("");
        }
        notifyDataSetChanged();
    }

    private Map<Character, Integer> letterPositionMap(List<ContactInfoWrapper> datas) {
        return ContactUtil.letterPositionMap(datas);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with a contact when the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflated without a parent; the holder is stored as the tag so later binds of this
            // view skip the lookups.
            convertView = layoutInflater.inflate(R.layout.item_same_domain_contact, null);
            viewHolder = new ViewHolder();
            viewHolder.convertView = convertView;
            viewHolder.userCb = (CheckBox) viewHolder.convertView.findViewById(R.id.muliple_select_user_item_cb);
            viewHolder.nameTv = (TextView) viewHolder.convertView.findViewById(R.id.muliple_select_user_name_tv);
            viewHolder.emailTv = (TextView) viewHolder.convertView.findViewById(R.id.muliple_select_user_email_tv);
            viewHolder.topDividerView = viewHolder.convertView.findViewById(R.id.top_divider_view);
            viewHolder.contactImgHead = (AvatarCircleView) viewHolder.convertView.findViewById(R.id.contact_img_head);
            viewHolder.tvUsedMailchat = (TextView) viewHolder.convertView.findViewById(R.id.tv_used_mailchat);
            viewHolder.groupLetterLl = (LinearLayout) viewHolder.convertView.findViewById(R.id.group_letter_ll);
            viewHolder.groupLetterTv = (TextView) viewHolder.convertView.findViewById(R.id.group_letter_hint_tv);
            viewHolder.mSwipeRightLayout = (SwipeRightLayout) viewHolder.convertView.findViewById(R.id.swipe_wrapper);
            viewHolder.mSwipeRightMenuLayout_1 = (RelativeLayout) viewHolder.
                    convertView.findViewById(R.id.swipe_right_menu_1_rl);
            viewHolder.mSwipeRightMenuLayout_2 = (RelativeLayout) viewHolder.
                    convertView.findViewById(R.id.swipe_right_menu_2_rl);
            viewHolder.mSwipeRightMenu_1 = (TextView) viewHolder.convertView.findViewById(R.id.swipe_right_menu_1_tv);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row keeps its cached child views, and every field below is rebound for
            // the new contact.
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.convertView = convertView;
        }
        //初始化
        viewHolder.nameTv.setText(contactInfoWrapper.getShowName());
        viewHolder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(),
                contactInfoWrapper.getDisplayName(), contactInfoWrapper.getAvatarUrl_S());
        viewHolder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());
        //初始化邀请
        if (contactInfoWrapper.isUsedMailChat() || mAccount.getEmail().equals(contactInfoWrapper.getEmail())) { //已使用和自己不显示邀请
            viewHolder.tvUsedMailchat.setVisibility(View.GONE);
        } else {
            viewHolder.tvUsedMailchat.setVisibility(View.VISIBLE);
            viewHolder.tvUsedMailchat.setText(R.string.invite_to_use);
        }
        // Logs an analytics event and sends the invitation, then tells its result.
        viewHolder.tvUsedMailchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read from the wrapper when the tap happens, so a contact marked as a
                // user after binding gets no invitation.
                if (contactInfoWrapper.isUsedMailChat()) { //已使用
                    return;
                } else {
                    //未使用，记录邀请事件
                    MobclickAgent.onEvent(mContext, "contactlist_invite");
                    mContactManager.sendInvitationEmail(contactInfoWrapper.getEmail(), new SendInvitationEmailCallback() {
                        @Override
                        public void onSuccess(String userEmail, String invitedEmail) {
                            ToastUtil.toast(R.string.invite_sent);
                        }

                        @Override
                        public void onFail(String userEmail, String invitedEmail) {
                            ToastUtil.toast(R.string.invite_failed);
                        }
                    });
                }
            }
        });
        // In Show mode the check box is hidden and text colors are left untouched; in Select mode
        // the check state and both colors are recomputed from the selector on every bind, so a
        // recycled row does not keep another contact's state.
        if(mWorkMode == SameDomainContactFragment.WorkMode.Show){
            viewHolder.userCb.setVisibility(View.GONE);
        }else if(mWorkMode == SameDomainContactFragment.WorkMode.Select){
            viewHolder.userCb.setVisibility(View.VISIBLE);
            if(mContactSelector.getSelectedMail().contains(contactInfoWrapper.contactInfo.getEmail())){
                viewHolder.userCb.setChecked(true);
                viewHolder.nameTv.setTextColor(mNameHighLightColor[1]);
                viewHolder.emailTv.setTextColor(mEmailHighLightColor[1]);
            }else{
                viewHolder.userCb.setChecked(false);
                viewHolder.nameTv.setTextColor(mNameHighLightColor[0]);
                viewHolder.emailTv.setTextColor(mEmailHighLightColor[0]);
            }
        }
        // The tap only toggles the email in the selector; this row's checked state and colors are
        // set from the selector the next time it is bound.
        viewHolder.userCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = contactInfoWrapper.contactInfo.getEmail();
                mContactSelector.toggleSelect(mail);
            }
        });
        //顶部首字母
        char c = contactInfoWrapper.contactInfo.getEmail().charAt(0);
        c = Character.toTitleCase(c);
        if (!CharUtils.isAsciiAlphaUpper(c)) {
            c = '#';
        }
        // Only the row whose position equals its letter's first-row position shows the letter
        // header, and that row hides its top divider so the two do not stack.
        if (letterPositionMap != null && letterPositionMap.get(c) == position) {
            viewHolder.groupLetterLl.setVisibility(View.VISIBLE);
            viewHolder.groupLetterTv.setText("" + c);
            viewHolder.topDividerView.setVisibility(View.GONE);
        } else {
            viewHolder.groupLetterLl.setVisibility(View.GONE);
            viewHolder.topDividerView.setVisibility(View.VISIBLE);
        }
        // Closed on every bind so a recycled row that was swiped open does not show its menu for a
        // different contact.
        viewHolder.mSwipeRightLayout.close();
        // Allows only leftward drags, which reveal the menus on the right side.
        viewHolder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
            @Override
            public boolean canSwipe() {
                return true;
            }

            @Override
            public boolean canDragToLeft() {
                return true;
            }

            @Override
            public boolean canDragToRight() {
                return false;
            }
        });
        // A tap on the row body opens the contact details, passing the email under the
        // "contact_email" extra.
        viewHolder.mSwipeRightLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ContactInfoActivity.class);
                        intent.putExtra("contact_email",contactInfoWrapper.contactInfo.getEmail());
                        mContext.startActivity(intent);
                    }
                });
        // The first menu's label follows the contact's current importance flag.
        if(contactInfoWrapper.isImportant()){
            viewHolder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_cancel_contact_important));
        }else{
            viewHolder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_set_contact_important));
        }
        viewHolder.mSwipeRightMenuLayout_1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //调用数据接口是否是重要联系人
                        if(contactInfoWrapper.isImportant()){
                            //取消重要联系人
                            MobclickAgent.onEvent(mContext,
                                    "contactlist_cancel_important");
                        }else{
                            //设置重要联系人
                            MobclickAgent.onEvent(mContext,
                                    "contactlist_set_important");
                        }
                        // Sends the opposite of the current flag, so the same button both sets and
                        // clears importance.
                        mContactManager.setContactImportant(contactInfoWrapper.contactInfo.getEmail(),
                                !contactInfoWrapper.isImportant(),mAccount);
                    }
                });
        viewHolder.mSwipeRightMenuLayout_2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs the delete event, then asks ContactManager to delete the contact by
                        // email for the default account, with null as the second argument.
                        MobclickAgent.onEvent(mContext,
                                "contactlis_delete_contact");
                        //调用数据接口删除联系人
                        mContactManager.deleteContact(contactInfoWrapper.contactInfo.getEmail(),null,mAccount);
                    }
                });
        return convertView;
    }

    /**
     * Holds the row's child views so each bind reuses them instead of searching the layout again.
     */
    static class ViewHolder {
        View convertView;
        CheckBox userCb;
        AvatarCircleView contactImgHead;
        TextView nameTv;
        TextView emailTv;
        TextView tvUsedMailchat;
        View topDividerView;
        LinearLayout groupLetterLl;
        TextView groupLetterTv;
        SwipeRightLayout mSwipeRightLayout;
        RelativeLayout mSwipeRightMenuLayout_1;
        RelativeLayout mSwipeRightMenuLayout_2;
        TextView mSwipeRightMenu_1;
    }

    /**
     * Must be called before rows are bound in Select mode, because getView reads the selector
     * directly there.
     */
    @Override
    public void setmContactSelector(ContactSelector mContactSelector) {
        this.mContactSelector = mContactSelector;
    }

    /**
     * Returns the same grouped list instance the adapter renders, not a copy.
     */
    public List<ContactInfoWrapper> getDatas(){
        return this.datas;
    }
}
