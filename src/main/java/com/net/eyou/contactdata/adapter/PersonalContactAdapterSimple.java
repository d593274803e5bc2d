/*
 * Shows contacts grouped by the first character of their email, with a letter strip drawn at each
 * group's table position and checkboxes in Select mode. setDatas regroups the data through
 * ContactUtil, rebuilds the letter-to-position table and refreshes. getView binds each row from
 * the list and table, and letterToPosition maps an index letter to a ListView position. Rows have
 * no action icons, tap handlers or swipe menu, and setmContactSelector must be called before rows
 * are drawn in Select mode.
 */
package com.net.eyou.contactdata.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.fragment.PersonalContactFragment;
import com.net.eyou.contactdata.ui.interfaces.ContactSelector;
import com.net.eyou.contactdata.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.cynefen.ares.framework.view.AvatarCircleView;
import net.cynefen.ares.framework.view.swipemenu.SwipeRightLayout;

import org.apache.commons.lang3.CharUtils;

/**
 * Does not implement StickyHeaderListView's adapter interface, so the letter strips are plain
 * content inside the rows.
 */
public class PersonalContactAdapterSimple extends BaseAdapter {

    private List<ContactInfoWrapper> datas = new ArrayList<ContactInfoWrapper>();
    private LayoutInflater layoutInflater;
    private PersonalContactFragment.WorkMode mWorkMode;

    private Context context;

    private ListView mListView;

    // 选中的即高亮显示 索引0表示正常显示颜色   索引1表示高亮显示颜色
    private int[] mNameHighLightColor;
    private int[] mEmailHighLightColor;

    /**
     * Maps a letter ('A' to 'Z' or '#') to the adapter position where its strip is drawn, not
     * counting ListView header views; null until setDatas runs.
     */
    private Map<Character, Integer> letterPositionMap;

    /**
     * Supplies the selected addresses for Select mode and receives checkbox toggles.
     */
    private ContactSelector mContactSelector;

    public PersonalContactAdapterSimple(Context context, PersonalContactFragment.WorkMode workMode, ListView listView) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        mWorkMode = workMode;
        mListView = listView;

        mNameHighLightColor = new int[2];
        mNameHighLightColor[0] = context.getResources().getColor(R.color.contact_name_color_normal);
        mNameHighLightColor[1] = context.getResources().getColor(R.color.contact_name_color_highlight);

        mEmailHighLightColor = new int[2];
        mEmailHighLightColor[0] = context.getResources().getColor(R.color.contact_email_color_normal);
        mEmailHighLightColor[1] = context.getResources().getColor(R.color.contact_email_color_highlight);
    }


    /**
     * A letter with no group gives -1. Otherwise the result is the table entry plus the ListView's
     * header count, e.g. '#' at 12 with one header view gives 13. setDatas must have run first,
     * because the table is read without a null check.
     */
    public int letterToPosition(char capitalLetter) {
        Integer position = letterPositionMap.get(capitalLetter);
        return position == null ? -1 : (position + mListView.getHeaderViewsCount());
    }

    /**
     * Null becomes an empty list. Regrouping comes before the table is built, so table positions
     * match the rows that notifyDataSetChanged asks the list to redraw.
     */
    public void setDatas(List<ContactInfoWrapper> datas) {
        if (null == datas) datas = new ArrayList<ContactInfoWrapper>();
        //这里是根据邮箱地址进行分组
        datas = ContactUtil.groupContactsByFirstChar(datas);
        this.datas = datas;
        letterPositionMap = letterPositionMap(this.datas);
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
        // The id is only the position, so it does not stay with a contact across data changes.
        return position;
    }

    /**
     * Child views looked up once at inflation and stored in the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        View convertView;
        CheckBox userCb;  //选择布局
        TextView nameTv;  //名字这部分
        TextView emailTv;  //邮件部分
        View topDividerView;  //顶部的分割线
        AvatarCircleView contactImgHead;
        TextView tvUsedMailchat; //是否使用邮信

        LinearLayout groupLetterLl;  //首字母分组部分
        TextView groupLetterTv;

        SwipeRightLayout swipeRightLayout;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) getItem(position);

        ViewHolder viewHolder = null;

        if (convertView == null) {
            // Inflated without a parent, as the lint suppression accepts, so no parent supplies
            // layout params for the row's root.
            convertView = layoutInflater.inflate(R.layout.item_personal_contact, null);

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

            viewHolder.swipeRightLayout = (SwipeRightLayout) viewHolder.convertView.findViewById(R.id.swipe_wrapper);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.convertView = convertView;
        }

        viewHolder.nameTv.setText(contactInfoWrapper.getShowName());
        viewHolder.contactImgHead.setUserAvatarUrl(contactInfoWrapper.getEmail(),
                contactInfoWrapper.getDisplayName(),
                contactInfoWrapper.getAvatarUrl_S());
        viewHolder.emailTv.setText(contactInfoWrapper.contactInfo.getEmail());

        // The label is hidden again on each bind, so no recycled row shows it.
        viewHolder.tvUsedMailchat.setVisibility(View.GONE);//隐藏掉

        if (mWorkMode == PersonalContactFragment.WorkMode.Show) {  //无选择布局
            viewHolder.userCb.setVisibility(View.GONE);
        } else if (mWorkMode == PersonalContactFragment.WorkMode.Select) {  //多选布局
            viewHolder.userCb.setVisibility(View.VISIBLE);
            // Selected means the selector's addresses contain this email. Selected rows get the
            // index 1 colors and other rows get index 0.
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
        // Only reports the toggle; the colors follow the selector's state on the row's next bind.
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

        // Only the row at its letter's table position shows the strip and hides its top divider.
        // Every other row hides the strip and shows the divider.
        if (null != letterPositionMap && letterPositionMap.get(firstchar) == position) {
            viewHolder.groupLetterLl.setVisibility(View.VISIBLE);
            viewHolder.groupLetterTv.setText(firstchar + "");
            viewHolder.topDividerView.setVisibility(View.GONE);
        } else {
            viewHolder.groupLetterLl.setVisibility(View.GONE);
            viewHolder.topDividerView.setVisibility(View.VISIBLE);
        }

        // 设置是否可以向左/向右滑动
        viewHolder.swipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
            @Override
            public boolean canSwipe() {
                return false;  //禁止滑动
            }

            @Override
            public boolean canDragToRight() {
                return false;
            }

            @Override
            public boolean canDragToLeft() {
                return false;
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
