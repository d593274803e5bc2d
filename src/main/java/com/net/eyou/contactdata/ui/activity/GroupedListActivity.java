/*
 * Shows a contact list inside a GroupedListFregment and lets the user switch between the default
 * account's groups (StructEvent items) through a dropdown popup. When started with the type extra
 * set to true, it also works as a contact picker that returns the chosen contacts. initData copies
 * the account's items, applies the item flagged is_default == 1 to the subtitle and the static
 * search type, and then attaches the fragment in selectable or browse mode. Choosing a group in
 * the popup moves the default flag to that item, refreshes the subtitle and search type, and posts
 * the item on the default EventBus. Selections reported by the fragment through selectContacts are
 * returned with RESULT_OK as parallel email and name arrays.
 */
package com.net.eyou.contactdata.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.AccountAdapter;
import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.ui.fragment.GroupedListFregment;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.account.StructEvent;
import net.cynefen.ares.framework.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

    /**
     * The fragment calls back into this activity through selectContacts whenever a contact's
     * selection state changes.
     */
    public class GroupedListActivity extends BaseActivity implements GroupedListFregment.SelectCallackListener {

    private ImageView im_finish;
    private RelativeLayout layouttoolbar;
    private PopupWindow mDomainPopupWindow;
    private ListView mDomainListView;

    private AccountManager accountManager;

    private Account account;
    private FrameLayout contactlist_fl;
    private GroupedListFregment eisContactFragment;
    private AccountAdapter mAdapter;
    /**
     * This is a copy of the default account's items and backs the popup adapter, so a popup
     * position is an index into this list.
     */
    private List<StructEvent> items = new ArrayList<>();
    private TextView subtitle;
    /**
     * This flag tracks the arrow's current orientation; opening the popup and dismissing it each
     * call rotateAccountMoreArrow, so the flag alternates.
     */
    private boolean isAccountMoreArrowUp;

    private ImageView oolbarshowmore;

    private LinearLayout layout_toolbar_title_view;
    private ImageView contactlist_search;

    public Boolean getType() {
        return type;
    }

    public void setType(Boolean type) {
        this.type = type;
    }

    /**
     * When true the screen is in picker mode (confirm button shown, search hidden); it is read
     * from the intent and defaults to false.
     */
    private Boolean type;

    /**
     * The search type is static and shared by every instance; it is written by setSearchType and
     * passed to the search screen as a string.
     */
    private static String searchType;
    private TextView suretv;
    /**
     * Contacts are kept in the order they were selected, and that order carries into both result
     * arrays.
     */
    private List<UserEntity> mSelectedContacts = new ArrayList<>();
    private String[] preSelectedEmail;
    private String[] preSelectedName;
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL = "arg_selected_contact_email";

    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_NAME = "arg_selected_contact_NAME";

    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_TYPE = "arg_selected_contact_TYPE";

    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL = "result_selected_contact_email";
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME = "result_selected_contact_name";

    /**
     * No extras are passed, so the screen opens in browse mode and returns no result.
     */
    public static void actionShow(Activity activity) {
        Intent intent = new Intent(activity, GroupedListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_grouplist;
    }

    @Override
    public void initView() {

        im_finish =findViewById(R.id.im_finish);
        layouttoolbar=findViewById(R.id.layout_contactlist_toolbar_title_view);
        subtitle=findViewById(R.id.contactlist_textView_toolbar_sub_title);
        oolbarshowmore=findViewById(R.id.contactlist_toolbar_show_more);
        suretv=findViewById(R.id.contactlist_sure_tv);
        contactlist_fl=findViewById(R.id.contactlist_fl);

        layout_toolbar_title_view=findViewById(R.id.layout_toolbar_title_view);
        contactlist_search=findViewById(R.id.contactlist_search);

    }

    @Override
    public void initData() {
        // If the caller did not supply these extras, the arrays stay null.
        preSelectedEmail=getIntent().getStringArrayExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL);
        preSelectedName=getIntent().getStringArrayExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_NAME);
        type=getIntent().getBooleanExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_TYPE,false);
        accountManager=AccountManager.getInstance(this);
        // The default account is dereferenced directly, so one must exist before this screen
        // opens.
        account=accountManager.getDefaultAccount();

        if( account.getItems()!=null && account.getItems().size()>0 ){
            items.addAll(account.getItems());
        }
        // Every item flagged 1 is applied in turn, so the last flagged item wins; for [A(0), B(1),
        // C(1)] the subtitle becomes C. If none is flagged, the subtitle keeps its layout text and
        // searchType keeps its previous static value.
        for(StructEvent structEvent:items){
            if(structEvent.getIs_default()==1){
                Log.i("group==",structEvent.getName());
                setSubTitle(structEvent.getName());
                setSearchType(structEvent);
            }
        }
        eisContactFragment=new GroupedListFregment() ;
        eisContactFragment.setSelectable(type);
        // commitNow attaches the fragment synchronously, so it is in place before this method
        // returns.
        getSupportFragmentManager().beginTransaction().add(R.id.contactlist_fl,eisContactFragment).commitNow();

        if(type){
            suretv.setVisibility(View.VISIBLE);
            contactlist_search.setVisibility(View.GONE);
        }else {
            suretv.setVisibility(View.GONE);
            contactlist_search.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void setListener() {
        im_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layout_toolbar_title_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is rebuilt on each tap, and the arrow rotates up before the popup
                // shows; the dismiss listener rotates it back.
                initDomainOptionsPopowindow();
                rotateAccountMoreArrow();
                mDomainPopupWindow.showAsDropDown(layouttoolbar, 0, 0);
            }
        });

        contactlist_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static type string chosen by the group selection decides the search scope in
                // SearchContactActivity.
                SearchContactActivity.actionSearchContact(GroupedListActivity.this, searchType);
            }
        });

        suretv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Index i in the email array and in the name array always refers to the same
                // selected contact.
                intent.putExtra(BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL, toSelectedContactsEmail());
                intent.putExtra(BUNLDE_KEY_RESULT_SELECTED_CONTACT_NAME, toSelectedContactsName());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void setSubTitle(String title) {
        // A null or empty title is ignored, so the previous subtitle text stays.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (subtitle != null) {
            subtitle.setText(title);
        }
    }

    public String[] toSelectedContactsEmail() {
        // An empty selection yields a zero-length array rather than null.
        String[] Emails = new String[mSelectedContacts.size()];
        for (int i = 0; i < mSelectedContacts.size(); i++) {
            Emails[i] = mSelectedContacts.get(i).getEmail();
        }
        return Emails;
    }

    private String[] toSelectedContactsName() {
        String[] Names = new String[mSelectedContacts.size()];
        for (int i = 0; i < mSelectedContacts.size(); i++) {
            Names[i] = mSelectedContacts.get(i).getRn();
        }
        return Names;
    }

    /**
     * 初始化域名选择弹出菜单
     */
    private void initDomainOptionsPopowindow() {
        View popoView = getLayoutInflater().inflate(R.layout.layout_popo_account, null);
        // Tapping the popup's root view closes it.
        popoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDomainPopupWindow.dismiss();
            }
        });
        // The last argument makes the window focusable; together with the background drawable and
        // outside-touchable, this lets taps outside the window dismiss it.
        mDomainPopupWindow = new PopupWindow(popoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mDomainPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mDomainPopupWindow.setTouchable(true);
        mDomainPopupWindow.setOutsideTouchable(true);

        mDomainListView = (ListView) popoView.findViewById(R.id.lv_pupu_accounts);

        mAdapter = new AccountAdapter(this, items);
        mDomainListView.setAdapter(mAdapter);
        // Row clicks and head clicks both pass the same position to popupChangDomain.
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
        mDomainPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rotateAccountMoreArrow();
            }
        });
    }

    /**
     * All flags are cleared and then one is set, so exactly one item is default afterwards;
     * choosing position 2 in [1,0,0] gives [0,0,1]. The chosen StructEvent is then posted on the
     * default EventBus, and dismissing the popup triggers the arrow rotation back.
     */
    private void popupChangDomain(int position) {
        StructEvent exAccount2 = items.get(position);
        for (StructEvent m : items                ) {
            m.setIs_default(0);
        }
        exAccount2.setIs_default(1);
        mAdapter.notifyDataSetChanged();
        setSubTitle(exAccount2.getName());
        setSearchType(exAccount2);
        EventBus.getDefault().post(exAccount2);

        mDomainPopupWindow.dismiss();
    }

    /**
     * 这个地方的三角形图标有翻转功能
     */
    private void rotateAccountMoreArrow() {
        RotateAnimation animation;
        // When up, the arrow turns 180→360 degrees; otherwise it turns 0→180. Both pivot on the
        // view's centre over 200 ms.
        if (isAccountMoreArrowUp) {
            isAccountMoreArrowUp = false;
            animation = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            isAccountMoreArrowUp = true;
            animation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        animation.setDuration(200);
        // fillAfter keeps the arrow at its final angle once the animation ends.
        animation.setFillAfter(true);
        oolbarshowmore.startAnimation(animation);
    }

    public String getSearchType() {
        return searchType;
    }

    /**
     * This setter is static because it writes the shared searchType field; initData and
     * popupChangDomain both call it.
     */
    public static void setSearchType(StructEvent s) {
        searchType = s.getType();
    }

    /**
     * Duplicate checks and removal rely on UserEntity's equals.
     */
    @Override
    public void selectContacts(UserEntity contact) {
        // Contacts reported as selected are added once. Deselecting removes the entry.
        if(contact.isSelected()){
            if(!this.mSelectedContacts.contains(contact)){
                this.mSelectedContacts.add(contact);
            }
        }else{
            this.mSelectedContacts.remove(contact);
        }

    }
}
