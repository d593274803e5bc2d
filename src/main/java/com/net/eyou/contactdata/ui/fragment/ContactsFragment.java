/*
 * Hosts the contact screen: a grouped contact list shown either alone in a frame container or as
 * the first page of a two-page ViewPager whose second page is a CloudContactFragment. onCreateView
 * runs initView, InitImage and initDatas in that order. initView sets which views are visible,
 * InitImage computes the cursor sizes that the page listener captures, and initDatas picks the
 * layout from the frame container's visibility. Tapping the first tab while on page 0 opens a
 * popup of the account's StructEvent items, and choosing one marks it default, renames the tab and
 * posts it on EventBus. Callers pass preselected mails, a flag and types through
 * initPreSelectMails before the view is created.
 */
package com.net.eyou.contactdata.ui.fragment;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.AccountAdapter;
import com.net.eyou.contactdata.adapter.ComPerConstactAdapter;
import com.net.eyou.contactdata.cloudcontact.ui.CloudContactFragment;
import com.net.eyou.contactdata.ui.activity.ChooseContactActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.StructEvent;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 联系人
 */
public class ContactsFragment extends Fragment {
    /**
     * Keys under which initDatas writes the preselected mails and flag into this fragment's own
     * arguments bundle, which the child fragments then receive.
     */
    public static final String PRESELECT_CONTACT = "contact_preselectable";
    public static final String PRESELECT_CONTACT_FLAG = "contact_preselectable_flag";
    private View mContentView;
    private GroupedListFregment eisContactFragment;
    private FrameLayout fregmentContact;
    private LinearLayout tabs;
    private TextView contact_group, contact_cloud;
    private ViewPager viewPager;
    private ImageView cursor, contact_show_more;
    /**
     * Index of the last selected page; each page change animates the cursor from this page's slot
     * to the new one.
     */
    private int currIndex;
    /**
     * Cursor width in pixels, half the screen width, set in InitImage.
     */
    private int bmpW;
    /**
     * Left margin of the cursor within its half of the screen; with bmpW at half the width it is
     * 0, for example ((540 - 540) / 2) = 0 on a 1080 px screen.
     */
    private int offset;
    private List<String> mPreSelectMails;
    private int mFlag;
    private Account mAccount;
    private AccountManager mAccountManager;
    private final String TAG = "ContactsFragment";
    private List<Fragment> list = new ArrayList<Fragment>();
    private AccountAdapter mAdapter;
    private PopupWindow mDomainPopupWindow;
    private ListView mDomainListView;
    public static final String ISMAILORIM = "contact_MAILORIM";
    /**
     * true by default; false keeps the single-list layout even when cloud contacts are configured,
     * and stops popupChangDomain from passing the chosen item to ChooseContactActivity.
     */
    boolean types = true;
    /**
     * Argument flag; when true, both child fragments are made selectable and the grouped list
     * receives the bundle.
     */
    public static final String SELECT_CONTACT = "contact_selectable";
    public static final String SELECT_STRUCT = "contact_struct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.getInstance(getActivity());
        mAccount = mAccountManager.getDefaultAccount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isFristData is only read by onHiddenChanged, which just logs.
        isFristData = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_contacts, container, false);
        initView();
        InitImage();
        initDatas();

        return mContentView;
    }

    /**
     * bmpW and offset computed here are read by MyOnPageChangeListener when initDatas constructs
     * it, so this must run first; the image matrix shifts the cursor right by offset.
     */
    public void InitImage() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        bmpW = dm.widthPixels / 2;

        Matrix matrix = new Matrix();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenW = metrics.widthPixels;// 获取分辨率宽度
        offset = ((screenW / 2) - bmpW) / 2;
        matrix.postTranslate(offset, 0);
        // 将平移矩阵经由ImageView的函数setImageMatrix进行设置
        cursor.setImageMatrix(matrix);
    }

    /**
     * Wires the two tab labels to pages 0 and 1 and makes the cursor half the screen wide and 5 px
     * tall. Cloud contacts count as configured only when the account config has a carddav entry
     * with a non-blank host, and mAccount from onCreate must be non-null here.
     */
    public void initView() {
        fregmentContact = (FrameLayout) mContentView.findViewById(R.id.frequent_important_contact_container_fl);
        viewPager = (ViewPager) mContentView.findViewById(R.id.viewPager);
        tabs = (LinearLayout) mContentView.findViewById(R.id.tabs);
        cursor = (ImageView) mContentView.findViewById(R.id.cursor);
        contact_group = (TextView) mContentView.findViewById(R.id.tv_contact_all);
        contact_cloud = (TextView) mContentView.findViewById(R.id.tv_contact_cioud);
        contact_show_more = (ImageView) mContentView.findViewById(R.id.contact_show_more);
        contact_group.setOnClickListener(new txListener(0));
        contact_cloud.setOnClickListener(new txListener(1));

        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int with = metrics.widthPixels / 2;
        ViewGroup.LayoutParams layoutParams = cursor.getLayoutParams();
        layoutParams.width = with;
        layoutParams.height = 5;
        cursor.setLayoutParams(layoutParams);

        //判断是否开启了云联系人
        if (mAccount.getConfig().getCarddav() != null && !StringUtils.isBlank(mAccount.getConfig().getCarddav().getHost())) {
            //默认邮件通讯录
            if (types == false) {
                fregmentContact.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                tabs.setVisibility(View.GONE);
                cursor.setVisibility(View.GONE);
                contact_show_more.setVisibility(View.GONE);
            } else {
                // Cloud contacts configured and types true: the tabbed layout is shown and the
                // frame container is hidden.
                fregmentContact.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                tabs.setVisibility(View.VISIBLE);
                cursor.setVisibility(View.VISIBLE);
                contact_show_more.setVisibility(View.VISIBLE);
            }
        } else {
            // No carddav host configured: single list only.
            fregmentContact.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            cursor.setVisibility(View.GONE);
            contact_show_more.setVisibility(View.GONE);
        }
        // Applied after the branches above, this leaves the frame container visible and hides the
        // pager, tabs and arrow; the cursor's visibility still comes from the branch.
        fregmentContact.setVisibility(View.VISIBLE);
        if (fregmentContact.getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            contact_show_more.setVisibility(View.GONE);
        }

    }

    /**
     * Delegates to the grouped list, which exists only after initDatas has run in onCreateView.
     */
    public void searchContactByType(StructEvent event) {
        eisContactFragment.searchContactByType(event);
    }

    public void initDatas() {
        // An existing arguments bundle is changed in place, so the same bundle carries the
        // preselection to the children; with no arguments the preselection is dropped.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putSerializable(PRESELECT_CONTACT, (Serializable) mPreSelectMails);
            bundle.putInt(PRESELECT_CONTACT_FLAG, mFlag);
        }
        eisContactFragment = new GroupedListFregment();

        // The grouped list gets the arguments only in selection mode; otherwise it receives none.
        if (bundle != null && bundle.getBoolean(SELECT_CONTACT, false)) {
            eisContactFragment.setSelectable(true);
            eisContactFragment.setArguments(bundle);
        }
        // A gone frame container means the tabbed layout: the grouped list becomes page 0, the
        // cloud list page 1, and page 0 is selected.
        if (fregmentContact.getVisibility() == View.GONE) {
            list.add(eisContactFragment);
            CloudContactFragment cloudContactFragment = new CloudContactFragment();
            if (bundle != null && bundle.getBoolean(SELECT_CONTACT, false)) {
                cloudContactFragment.setSelectable(true);
            } else {
                cloudContactFragment.setSelectable(false);
            }

            cloudContactFragment.setArguments(bundle);
            list.add(cloudContactFragment);
            FragmentManager fm = getFragmentManager();
            viewPager.setAdapter(new ComPerConstactAdapter(fm, list));
            viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
            viewPager.setCurrentItem(0);
        } else {
            // Single-list layout: the grouped list is placed into the frame container through the
            // child fragment manager.
            getChildFragmentManager().beginTransaction().replace(R.id.frequent_important_contact_container_fl, eisContactFragment).commit();
        }
    }

    private boolean isFristData = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            if (getActivity() != null) {
                if (isFristData == false) {
                    Log.i(TAG, "onHiddenChanged Lazy load data ----------------");

                }
            } else {
                Log.i(TAG, "onHiddenChanged Lazy load data ----------------" + 1111111);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(TAG, "UserVisibleHint is current fragment foreground ---------------- " + isVisibleToUser);

    }

    /**
     * Does nothing until initDatas has created the grouped list.
     */
    public void refreshView() {
        if (eisContactFragment != null) {
            eisContactFragment.refreshView();
        }
    }

    /**
     * Must run before onCreateView: initDatas copies the mails and flag into the bundle, and
     * initView reads types to pick the layout.
     */
    public void initPreSelectMails(List<String> preMails, int flag, boolean types) {
        mPreSelectMails = preMails;
        mFlag = flag;
        this.types = types;
    }


    /**
     * A new PopupWindow and adapter are built on every open, so the list reflects
     * mAccount.getItems() at that moment. Tapping the popup's root view, an item, or an item's
     * head each ends by dismissing it.
     */
    private void initDomainOptionsPopowindow() {
        // 获取自定义布局文件的视图
        View customView = getLayoutInflater().inflate(R.layout.layout_popo_account, null);
        customView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDomainPopupWindow.dismiss();
            }
        });
        // 创建PopupWindow实例
        mDomainPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The window is focusable (last constructor argument true) and has a background drawable
        // and outside touches enabled, so a touch outside the popup closes it.
        mDomainPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mDomainPopupWindow.setTouchable(true);
        mDomainPopupWindow.setOutsideTouchable(true);

        mDomainListView = (ListView) customView.findViewById(R.id.lv_pupu_accounts);
        List<StructEvent> accountEvents = mAccount.getItems();
        mAdapter = new AccountAdapter(getActivity(), accountEvents);
        mDomainListView.setAdapter(mAdapter);
        // 设置列表项的点击事件
        mDomainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupChangDomain(position);
            }
        });

        mAdapter.setOnItemClickAccountHeadListener(new AccountAdapter.OnItemClickAccountHeadListener() {
            @Override
            public void onItemClick(int position) {
                popupChangDomain(position);
            }
        });
        // Every dismissal, including the one at the end of popupChangDomain, turns the arrow back.
        mDomainPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rotateAccountMoreArrow();
            }
        });
    }

    /**
     * mDomainIndex is an adapter position that indexes the same getItems list the adapter was
     * built from.
     */
    private void popupChangDomain(int mDomainIndex) {
        List<StructEvent> accountEvents = mAccount.getItems();
        StructEvent event = accountEvents.get(mDomainIndex);
        contact_group.setText(event.getName());
        event.getType();
        if (types) {
            ChooseContactActivity.setSearchType(event);
        }
        // Clearing every item and then marking the chosen one leaves exactly one default; picking
        // position 2 of 4 gives flags 0, 0, 1, 0.
        for (StructEvent accountEvent : accountEvents) {
            accountEvent.setIs_default(0);
        }
        event.setIs_default(1);
        mAdapter.notifyDataSetChanged();
        // Other components learn of the choice through this EventBus post.
        EventBus.getDefault().post(event);

        mDomainPopupWindow.dismiss();
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance between the cursor's slots for page 0 and page 1, fixed when the listener is
         * built; on a 1080 px screen it is 0 * 2 + 540 = 540.
         */
        private int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Moves from the old page's slot to the new one, for example from 0 to 540 px when
            // going from page 0 to 1; currIndex is updated only after the animation is built, so
            // the start uses the previous page.
            Animation animation = new TranslateAnimation(currIndex * one, one * position, 0, 0);
            currIndex = position;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(200);
            cursor.startAnimation(animation);

        }
    }

    /**
     * Whether the arrow currently points up; it starts false.
     */
    private boolean isAccountMoreArrowUp;

    /**
     * Opening the popup turns the arrow from 0 to 180 degrees and the dismiss listener turns it
     * from 180 to 360, which looks like the starting angle. Both rotate about the image centre and
     * keep their end state.
     */
    private void rotateAccountMoreArrow() {
        RotateAnimation rotate = null;
        if (isAccountMoreArrowUp) {
            isAccountMoreArrowUp = false;
            rotate = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        } else {
            isAccountMoreArrowUp = true;
            rotate = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        contact_show_more.startAnimation(rotate);
    }


    /**
     * Click handler for a tab label; index is the pager page that the label stands for.
     */
    public class txListener implements View.OnClickListener {
        private int index = 0;

        public txListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            int currentItem = viewPager.getCurrentItem();
            // Tapping the first tab while already on page 0 opens the account popup below the tabs
            // instead of switching pages; any other tap moves the pager to the tab's page.
            if (currentItem == 0 && index == 0) {
                initDomainOptionsPopowindow();
                rotateAccountMoreArrow();
                mDomainPopupWindow.showAsDropDown(tabs, 0, 0);
            } else {
                viewPager.setCurrentItem(index);
            }
            // Each tap also broadcasts the action constant of that tab's fragment, whether or not
            // the page changed.
            if (index == 0) {
                Intent intent = new Intent(GroupedListFregment.GROUPFRAGMENT);
                getActivity().sendBroadcast(intent);
            } else {
                Intent intent = new Intent(CloudContactFragment.CLOUDFRAFMENT);
                getActivity().sendBroadcast(intent);
            }
        }
    }

}
