/*
 * Backs the personal contact list. setDatas regroups the contacts through ContactUtil, builds a
 * table from each letter to its row position, sends the letters present to the fragment's index
 * bar and refreshes the list. getView then binds each row from that list and table. The same table
 * places the letter strip inside rows, answers isGroupHeader for the sticky header list and
 * converts index letters in letterToPosition. Each row has mail and chat icons, a checkbox in
 * Select mode, a tap that opens the contact's details, and a left-swipe menu that toggles
 * importance or deletes the contact through ContactManager.
 */
package com.net.eyou.contactdata.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.ui.activity.SearchContactActivity;
import com.net.eyou.contactdata.ui.fragment.PersonalContactFragment;
import com.net.eyou.contactdata.ui.interfaces.ContactSelector;
import com.net.eyou.contactdata.ui.view.stickyheaderlistview.StickyHeaderListView;
import com.net.eyou.contactdata.util.ContactUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.action.BaseActionManager;
import net.cynefen.ares.framework.listener.ClientCallBack;
import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.framework.view.swipemenu.SwipeRightLayout;
import net.cynefen.ares.mail.ui.activity.MailComposeActivity;
import net.cynefen.uitools.ToastUtil;

import org.apache.commons.lang3.CharUtils;

/**
 * Implements the sticky-header contract so the StickyHeaderListView can ask which rows carry a
 * letter header and which child view to pin.
 */
public class PersonalContactAdapter extends BaseAdapter implements StickyHeaderListView.StickyHeaderListAdapter {

    private List<ContactInfoWrapper> datas = new ArrayList<ContactInfoWrapper>();
    private LayoutInflater layoutInflater;
    private Context mContext;
    /**
     * Fixed at construction: Show hides the checkboxes, while Select shows them with selection
     * colors and also makes the row tap inactive.
     */
    private PersonalContactFragment.WorkMode mWorkMode;

    private PersonalContactFragment mPersonalContactFragment;

    private ListView mListView;

    private String workmode;

    private ContactManager mContactManager;

    // 选中的即高亮显示 索引0表示正常显示颜色   索引1表示高亮显示颜色
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;

    /**
     * Maps a letter ('A' to 'Z' or '#') to the adapter position where that letter's strip is
     * drawn, not counting ListView header views; null until the first setDatas call.
     */
    private Map<Character, Integer> letterPositionMap;
    /**
     * Default account read once in the constructor; getView uses it for the IM-module check and
     * for the importance and delete requests.
     */
    private Account mAccount;

    /**
     * Supplies the selected addresses and receives checkbox toggles; set it with
     * setmContactSelector before any row is drawn in Select mode.
     */
    private ContactSelector mContactSelector;

    public PersonalContactAdapter(Context context, PersonalContactFragment.WorkMode workMode, PersonalContactFragment personalContactFragment, ListView listView, String workmode) {
        layoutInflater = LayoutInflater.from(context);
        mContext = context;
        mWorkMode = workMode;
        mPersonalContactFragment = personalContactFragment;
        mListView = listView;
        this.workmode = workmode;

        mContactManager = ContactManager.getInstance();
        mAccount = AccountManager.getInstance(context).getDefaultAccount();

        mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);

        mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }

    @Override
    public boolean isGroupHeader(int position) {
        if (letterPositionMap != null) {
            // The incoming position counts the ListView's header views, so it is shifted back to
            // match the table's adapter positions; e.g. with one header view, list position 4 is
            // checked as adapter position 3.
            position = position - mListView.getHeaderViewsCount();
            return letterPositionMap.values().contains(position);
        }
        return false;
    }

    @Override
    public int getStickyHeaderViewResorceId(int position) {
        // Every row names the same letter strip as its pinnable header, whatever the position.
        return R.id.group_letter_ll;
    }

    /**
     * Turns an index letter into a ListView position for scrolling. A letter with no group gives
     * -1; otherwise the table entry plus header views is returned, e.g. 'C' at 5 with 2 header
     * views gives 7. setDatas must have run first, because the table is read without a null check.
     */
    public int letterToPosition(char capitalLetter) {
        Integer position = letterPositionMap.get(capitalLetter);
        return position == null ? -1 : (position + mListView.getHeaderViewsCount());
    }


    /**
     * Replaces the list, treating null as empty. The table is rebuilt from the regrouped list
     * before notifyDataSetChanged, so getView and the sticky header read positions that match the
     * new rows.
     */
    public void setDatas(List<ContactInfoWrapper> datas) {
        if (null == datas) datas = new ArrayList<ContactInfoWrapper>();
        //这里是根据邮箱地址进行分组
        datas = ContactUtil.groupContactsByFirstChar(datas);
        this.datas = datas;
        letterPositionMap = letterPositionMap(this.datas);
        if (mPersonalContactFragment != null) {
            if (letterPositionMap.size() > 0) {
                // Keys are joined in the map's iteration order, e.g. 'A', 'C', '#' gives "AC#".
                // ContactUtil turns that string into the index bar's letters, and an empty table
                // clears the bar.
                StringBuilder sb = new StringBuilder();
                for (Character capitalLetter : letterPositionMap.keySet()) {
                    sb.append(capitalLetter);
                }
                String letterRanges = ContactUtil.toAlphabeticalString(sb.toString());
                mPersonalContactFragment.updateIndexViewLetters(letterRanges);
            } else {
                mPersonalContactFragment.updateIndexViewLetters("");
            }
        }
        notifyDataSetChanged();
    }

    // 建立首字母查询表
    private Map<Character, Integer> letterPositionMap(List<ContactInfoWrapper> result) {
        return ContactUtil.letterPositionMap(result);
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
        // The id is only the position, so an id does not stay with a contact across setDatas
        // calls.
        return position;
    }

    /**
     * Holds the child views looked up once when a row is inflated and kept in the row's tag, so
     * recycled rows skip findViewById.
     */
    static class ViewHolder {
        View convertView;
        CheckBox userCb;  //选择布局
        TextView nameTv;  //名字这部分
        TextView emailTv;  //邮件部分
        View topDividerView;  //顶部的分割线
        AvatarCircleView contactImgHead;
        TextView tvUsedMailchat; //是否使用邮信
        ImageView icnoMail; //发送邮件图标
        ImageView iconMessage; //发送消息图标

        LinearLayout groupLetterLl;  //首字母分组部分
        TextView groupLetterTv;

        SwipeRightLayout mSwipeRightLayout;
        RelativeLayout mSwipeRightMenuLayout_1;
        RelativeLayout mSwipeRightMenuLayout_2;
        TextView mSwipeRightMenu_1;
        TextView departmentTv;//部门
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);

        ViewHolder viewHolder = null;

        if (convertView == null) {
            // Inflated without a parent, which the lint suppression accepts, so no parent supplies
            // layout params for the row's root.
            convertView = layoutInflater.inflate(R.layout.item_personal_contact, null);

            viewHolder = new ViewHolder();

            viewHolder.convertView = convertView;

            viewHolder.userCb = (CheckBox) viewHolder.convertView.findViewById(R.id.muliple_select_user_item_cb);
            viewHolder.nameTv = (TextView) viewHolder.convertView.findViewById(R.id.muliple_select_user_name_tv);
            viewHolder.emailTv = (TextView) viewHolder.convertView.findViewById(R.id.muliple_select_user_email_tv);
            viewHolder.topDividerView = viewHolder.convertView.findViewById(R.id.top_divider_view);

            viewHolder.contactImgHead = (AvatarCircleView) viewHolder.convertView.findViewById(R.id.contact_img_head);

            viewHolder.icnoMail = (ImageView) viewHolder.convertView.findViewById(R.id.icon_mail);

            viewHolder.iconMessage = (ImageView) viewHolder.convertView.findViewById(R.id.icon_message);

            viewHolder.groupLetterLl = (LinearLayout) viewHolder.convertView.findViewById(R.id.group_letter_ll);
            viewHolder.groupLetterTv = (TextView) viewHolder.convertView.findViewById(R.id.group_letter_hint_tv);

            viewHolder.mSwipeRightLayout = (SwipeRightLayout) viewHolder.convertView.findViewById(R.id.swipe_wrapper);

            viewHolder.mSwipeRightMenuLayout_1 = (RelativeLayout) viewHolder.convertView.findViewById(R.id.swipe_right_menu_1_rl);
            viewHolder.mSwipeRightMenuLayout_2 = (RelativeLayout) viewHolder.convertView.findViewById(R.id.swipe_right_menu_2_rl);

            viewHolder.mSwipeRightMenu_1 = (TextView) viewHolder.convertView.findViewById(R.id.swipe_right_menu_1_tv);

            viewHolder.departmentTv = (TextView) viewHolder.convertView.findViewById(R.id.muliple_select_user_department_tv);

            convertView.setTag(viewHolder);
        } else {
            // This is a recycled row that still shows the previous contact, so each view it
            // displays is set again below.
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.convertView = convertView;
        }

        viewHolder.nameTv.setText(contactInfoWrapper.getShowName());
        viewHolder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(),
                contactInfoWrapper.getDisplayName(),
                contactInfoWrapper.getAvatarUrl_S());

        viewHolder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());

        //显示部门
        if(contactInfoWrapper.getShowDepartment() !=null && contactInfoWrapper.getShowDepartment().length() > 1){
            viewHolder.departmentTv.setVisibility(View.VISIBLE);
            viewHolder.departmentTv.setText("  ( " + contactInfoWrapper.getShowDepartment() + " )");
        }else{
            viewHolder.departmentTv.setVisibility(View.GONE);
        }

        //如果邮信模块没有开启则隐藏
        if(!mAccount.isImModule()){
            viewHolder.iconMessage.setVisibility(View.GONE);
        }

        //发邮件
        viewHolder.icnoMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mail composer with the contact's address and name as extras.
                Intent i = new Intent(mContext, MailComposeActivity.class);
                i.putExtra("toaddress", contactInfoWrapper.contactInfo.getEmail());
                i.putExtra("mailname", contactInfoWrapper.contactInfo.getName());
                mContext.startActivity(i);
            }
        });

        //发即时消息或者消息
        viewHolder.iconMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调用创建聊天 创建会话api
                Account acc = AccountManager.getInstance(mContext).getDefaultAccount();
                // Starts a chat with this contact under the default account read at click time.
                // The context is cast to SearchContactActivity here and again for the failure
                // toast, so this icon requires the adapter to be built with that activity.
                BaseActionManager.getInstance().createChatting((SearchContactActivity) mContext, acc.getUuid(), new String[]{contactInfoWrapper.contactInfo.getEmail()}, new ClientCallBack() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFailed() {
                        ((SearchContactActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.toast(R.string.mc_contact_start_chat_fail);
                            }
                        });
                    }
                });
            }
        });

        if (mWorkMode == PersonalContactFragment.WorkMode.Show) {  //无选择布局
            viewHolder.userCb.setVisibility(View.GONE);
        } else if (mWorkMode == PersonalContactFragment.WorkMode.Select) {  //多选布局
            viewHolder.userCb.setVisibility(View.VISIBLE);
            // A row counts as selected when the selector's addresses contain this contact's email.
            // Selected rows get the index 1 colors and other rows get index 0.
            if (mContactSelector.getSelectedMail().contains(contactInfoWrapper.contactInfo.getEmail())) {
                viewHolder.userCb.setChecked(true);
                viewHolder.nameTv.setTextColor(mNameHighLightColor[1]);
                viewHolder.emailTv.setTextColor(mEmailHighLightColor[1]);
            } else {
                viewHolder.userCb.setChecked(false);
                viewHolder.nameTv.setTextColor(mNameHighLightColor[0]);
                viewHolder.emailTv.setTextColor(mEmailHighLightColor[0]);
            }
        }

        // The listener only reports the toggle to the selector. The text colors are set from the
        // selector's state the next time getView binds this row.
        viewHolder.userCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = contactInfoWrapper.contactInfo.getEmail();
                mContactSelector.toggleSelect(email);
            }
        });

        //首字母显示
        char firstchar = contactInfoWrapper.contactInfo.getEmail().charAt(0);
        firstchar = Character.toTitleCase(firstchar);
        if (!CharUtils.isAsciiAlphaUpper(firstchar)) {
            firstchar = '#';
        }

        // Only the row whose position equals its letter's table entry shows the letter strip. That
        // row also hides its top divider; every other row hides the strip and shows the divider.
        if (null != letterPositionMap && letterPositionMap.get(firstchar) == position) {
            viewHolder.groupLetterLl.setVisibility(View.VISIBLE);
            viewHolder.groupLetterTv.setText(firstchar + "");
            viewHolder.topDividerView.setVisibility(View.GONE);
        } else {
            viewHolder.groupLetterLl.setVisibility(View.GONE);
            viewHolder.topDividerView.setVisibility(View.VISIBLE);
        }

        // A recycled row may have been left swiped open for another contact, so it is closed
        // before it is bound again.
        viewHolder.mSwipeRightLayout.close();

        // 设置是否可以向左/向右滑动
        viewHolder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
            @Override
            public boolean canSwipe() {
                return true;
            }

            @Override
            public boolean canDragToRight() {
                return false;
            }

            @Override
            public boolean canDragToLeft() {
                return true;
            }
        });

        viewHolder.mSwipeRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row opens the contact detail screen, passing the email and name.
                Intent intent = new Intent(mContext, ContactInfoActivity.class);
                intent.putExtra("contact_email", contactInfoWrapper.contactInfo.getEmail());
                intent.putExtra("contact_name", contactInfoWrapper.contactInfo.getName());
                mContext.startActivity(intent);
            }
        });
        // In Select mode the row is made not clickable, after the listener that would make it so.
        if (mWorkMode == PersonalContactFragment.WorkMode.Select) {
            viewHolder.mSwipeRightLayout.setClickable(false);
        }

        //设置重要联系人
        if (contactInfoWrapper.isImportant()) {
            viewHolder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_cancel_contact_important));
        } else {
            viewHolder.mSwipeRightMenu_1.setText(mContext.getString(R.string.mc_contact_set_contact_important));
        }
        viewHolder.mSwipeRightMenuLayout_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactInfoWrapper.isImportant()) {
                    // Logs an analytics event that matches the direction of the change before the
                    // request is made.
                    MobclickAgent.onEvent(mContext, "contactlist_cancel_important");
                } else {
                    MobclickAgent.onEvent(mContext, "contactlist_set_important");
                }
                mContactManager.setContactImportant(contactInfoWrapper.contactInfo.getEmail(), !contactInfoWrapper.isImportant(), mAccount);
            }
        });

        viewHolder.mSwipeRightMenuLayout_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "contactlis_delete_contact");
                // The removal goes through ContactManager by email. This adapter's list changes
                // only when new data is passed to setDatas.
                mContactManager.deleteContact(contactInfoWrapper.contactInfo.getEmail(), null, mAccount);
            }
        });

        return convertView;
    }

    public void setmContactSelector(ContactSelector contactSelector) {
        this.mContactSelector = contactSelector;
    }

    public List<ContactInfoWrapper> getDatas() {
        return datas;
    }
}
