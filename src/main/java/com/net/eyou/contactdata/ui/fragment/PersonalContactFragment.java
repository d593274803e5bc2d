/*
 * Shows the default account's personal contacts in a list with a side letter index, loading them
 * through the shared ContactManager and receiving results through the LoadPersonalContactCallback
 * methods. The WorkMode in the fragment arguments picks the behaviour. In Show mode, tapping a row
 * opens ContactInfoActivity and pull-to-refresh reloads and syncs. In Select mode a contact-type
 * header is added, refresh is disabled and header taps send analytics events. onCreate relies on
 * onAttach having stored mContext, and onCreateView reuses a cached content view, rebuilds the
 * adapter and starts the first load. Between onCreate and onDestroy the fragment is a registered
 * ContactInfoListener whose change notifications reload the list only in Show mode.
 */
package com.net.eyou.contactdata.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.PersonalContactAdapter;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.business.callback.LoadPersonalContactCallback;
import com.net.eyou.contactdata.business.listener.ContactInfoListener;
import com.net.eyou.contactdata.model.ContactInfo;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.activity.ChooseContactActivity;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.util.IndexView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.util.DensityUtil;

import org.apache.commons.lang3.StringUtils;

public class PersonalContactFragment extends Fragment implements LoadPersonalContactCallback,
        ContactInfoListener {
    /**
     * Argument key under which callers store a serialized WorkMode; onCreate reads it.
     */
    public static final String BUNDLE_KEY_WORK_MODE = "work_mode";
    /**
     * Argument key for a String that is read on first inflation and passed to the adapter as its
     * last constructor argument.
     */
    public static final String BUNDLE_KEY_WORK_MODE_select = "Select";
    /**
     * Height in dp given to each letter of the side index; updateIndexViewLetters multiplies it by
     * the letter count.
     */
    private static int indexViewLetterItemHeight = 14;
    /**
     * Inflated once and kept, so later onCreateView calls return the same view tree instead of
     * inflating a new one.
     */
    private View contentView;
    private LinearLayout mPContactlLinearLayout;
    private LinearLayout mFContactlLinearLayout;
    private LinearLayout mEisContactLinearLayout;
    protected ListView mContactListView;
    private SwipeRefreshLayout mRefreshLayout;
    private String workMode;
    private WorkMode mWorkMode;
    private PersonalContactAdapter mContactAdapter;
    protected FrameLayout mIndexHintFrameLayout;
    protected TextView mIndexHintTextView;
    protected IndexView mIndexView;
    protected ContactManager mContactManager;
    private View mBottomDivider;
    private RelativeLayout mIndexViewWrapper;
    /**
     * Created only in Select mode and kept with contentView, so the header is added to the list at
     * most once.
     */
    private View mHeaderView;


    private Context mContext;
    private AccountManager accountManager;
    private Account account;
    private ChooseContactActivity mChooseContactActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactManager = ContactManager.getInstance();
        accountManager = AccountManager.getInstance(mContext);
        account = accountManager.getDefaultAccount();
        Bundle mBundle = getArguments();
        // Arguments must be present and hold a WorkMode under this key; with a null mode neither
        // the Show nor the Select branches below ever run.
        mWorkMode = (WorkMode) mBundle.getSerializable(BUNDLE_KEY_WORK_MODE);
        // Paired with the removal in onDestroy so the manager stops calling into this fragment
        // once it is destroyed.
        ContactManager.getInstance().registContactInfoListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ContactManager.getInstance().removeContactInfoListener(this);
    }

    @Override
    public void onContactInfoChanged(String changedEmail, ContactInfoChangeMode mode) {
        // mContactAdapter stays null until the first onCreateView, so notifications that arrive
        // earlier are ignored; the reload result comes back through loadPersonalContactSuccess.
        if (mContactAdapter != null) {
            if (mWorkMode == WorkMode.Show) {
                mContactManager.loadPersonalContact(this, account);
            }
        }
    }

    @Override
    public void onNeedReloadContactsInfo() {
        if (mContactAdapter != null) {
            if (mWorkMode == WorkMode.Show) {
                mContactManager.loadPersonalContact(this, account);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a cached contentView is detached from its previous
        // container before being returned again; adding it while still attached would throw
        // IllegalStateException.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_personal_contact, container, false);
            Bundle bundle = getArguments();
            workMode = (String) bundle.getSerializable(BUNDLE_KEY_WORK_MODE_select);

        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }

        mIndexHintFrameLayout = (FrameLayout) contentView.findViewById(R.id.slide_frameLayout);
        mIndexHintTextView = (TextView) contentView.findViewById(R.id.slide_select_result);
        mIndexView = (IndexView) contentView.findViewById(R.id.index_view);
        mIndexView.setOnIndexTouchListener(new IndexView.OnIndexTouchListener() {
            @Override
            public void onIndexTouchMove(char letter) {
                mIndexHintFrameLayout.setVisibility(View.VISIBLE);
                mIndexHintTextView.setVisibility(View.VISIBLE);
                mIndexHintTextView.setText("" + letter);

                // A result of -1 leaves the list where it is; any other value is passed straight
                // to smoothScrollToPosition.
                int position = mContactAdapter.letterToPosition(letter);
                if (position != -1) {
                    mContactListView.smoothScrollToPosition(position);
                }
            }

            @Override
            public void onIndexTouchUp() {
                // Only the outer frame is hidden; the hint text stays VISIBLE inside it and is
                // overwritten on the next move.
                mIndexHintFrameLayout.setVisibility(View.GONE);
            }
        });
        mContactListView = (ListView) contentView.findViewById(R.id.listview_contact);
        //配置headerView
        if (mWorkMode == WorkMode.Select && mHeaderView == null) {
            mHeaderView =
                    inflater.inflate(R.layout.layout_contact_type_header, mContactListView, false);
            mBottomDivider = mHeaderView.findViewById(R.id.bottom_divider);
            mContactListView.addHeaderView(mHeaderView);
            ImageView ivEisContactArrow = mHeaderView.findViewById(R.id.p_contact_arrow);
            ivEisContactArrow.setImageResource(R.drawable.icon_chat_arrow_down);
            mEisContactLinearLayout = mHeaderView.findViewById(R.id.eis_contact_ll);
            mFContactlLinearLayout = mHeaderView.findViewById(R.id.f_contact_ll);
            mPContactlLinearLayout = mHeaderView.findViewById(R.id.p_contact_ll);

            mPContactlLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("xxx", "xxx");
                }
            });
            // needShowEISRow returns false, so the enterprise row is always hidden here.
            if(!needShowEISRow()){
                mEisContactLinearLayout.setVisibility(View.GONE);
            }
            mEisContactLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "choose_contact_enterprise");
                }
            });
            mFContactlLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "choose_contact_frequent");
                }
            });
            mIndexViewWrapper = (RelativeLayout) contentView.findViewById(R.id.indexview_wrapper);
            // This listener stays registered and runs on every layout pass, setting the index
            // wrapper's top margin to the header's current height so the index starts below the
            // header; a 120 px header gives a 120 px margin.
            mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndexViewWrapper.getLayoutParams();
                    lp.setMargins(0, mHeaderView.getHeight(), 0, 0);
                    mIndexViewWrapper.setLayoutParams(lp);
                }
            });
        }

        // A new adapter is built on every onCreateView, so the list is empty until the load
        // started by initData returns.
        mContactAdapter =
                new PersonalContactAdapter(getActivity(), mWorkMode, this, mContactListView, workMode);
        mContactListView.setAdapter(mContactAdapter);
        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views; in Select mode with one header, a tap at
                // position 3 maps to adapter item 2, and a tap on the header gives -1 and is
                // ignored.
                int realPosition = position - mContactListView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition < mContactAdapter.getCount()) {
                    ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) mContactAdapter.getItem(realPosition);
                    if (mWorkMode == WorkMode.Select) {


                    } else if (mWorkMode == WorkMode.Show) {
                        Intent intent =
                                new Intent(getActivity(), ContactInfoActivity.class);
                        intent.putExtra("contact_email",contactInfoWrapper.contactInfo.getEmail());
                        getActivity().startActivity(intent);
                    }
                }
            }

        });
        mRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefreshlayout);
        // A pull reloads the list and asks the manager to sync the emails currently shown; when
        // the adapter holds nothing, the sync is skipped.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mContactManager.loadPersonalContact(PersonalContactFragment.this, account);
                List<String> emails = contactEmailsForUpdate();
                if (emails.size() > 0) {
                    mContactManager.syncContactsInfo(emails, account);
                }
            }
        });
        if (mWorkMode == WorkMode.Select) {
            mRefreshLayout.setEnabled(false);
        }
        // Runs last because it uses mRefreshLayout, and the success callback it leads to uses
        // mContactAdapter.
        initData();

        return contentView;
    }

    /**
     * Collects the email of every wrapper in adapter order, keeping duplicates; the result is
     * empty when the adapter holds no data.
     */
    private List<String> contactEmailsForUpdate() {
        List<String> emails = new ArrayList<String>();
        List<ContactInfoWrapper> contactInfos = mContactAdapter.getDatas();
        if (contactInfos.size() > 0) {
            for (ContactInfoWrapper info : contactInfos) {
                emails.add(info.getEmail());
            }
        }
        return emails;
    }

    /**
     * The spinner turned on here is cleared by loadPersonalContactSuccess or
     * loadPersonalContactFail.
     */
    private void initData() {
        mRefreshLayout.setRefreshing(true);
        mContactManager.loadPersonalContact(this, account);
    }

    /**
     * May be called off the UI thread, so all view work is posted with runOnUiThread.
     * The result is dropped when the fragment is no longer attached to an activity.
     */
    @Override
    public void loadPersonalContactSuccess(final List<ContactInfoWrapper> personalContacts) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In Select mode the header's bottom divider is hidden when contacts exist and
                // shown for a null or empty result.
                if (mWorkMode == WorkMode.Select) {
                    if (personalContacts != null && personalContacts.size() > 0) {
                        mBottomDivider.setVisibility(View.GONE);
                    } else {
                        mBottomDivider.setVisibility(View.VISIBLE);
                    }
                }
                mRefreshLayout.setRefreshing(false);

                // Copying into a new list means the entries removed below are never taken out of
                // the list the manager passed in.
                List<ContactInfoWrapper> personalContacts_new = new ArrayList<ContactInfoWrapper>();
                personalContacts_new.addAll(personalContacts);
                for (int i = 0; i < personalContacts_new.size(); i++) {
                    ContactInfo contactInfo = personalContacts_new.get(i).contactInfo;
                    if("fb".equals(personalContacts_new.get(i).getShowName()) && "fb@mailhost.example".equals(contactInfo.getEmail())) {
                        personalContacts_new.remove(i);
                    }
                }
                mContactAdapter.setDatas(personalContacts_new);
            }
        });
    }

    @Override
    public void loadPersonalContactFail(Exception exception) {
        // The spinner is cleared and the adapter keeps whatever data it already had; in Select
        // mode the divider is shown as for an empty result.
        mRefreshLayout.setRefreshing(false);
        if (mWorkMode == WorkMode.Select) {
            mBottomDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or blank string hides the index. Otherwise the height is the per-letter pixel size
     * times the letter count, so if dip2px turns 14 dp into 28 px, 26 letters give 728 px.
     */
    public void updateIndexViewLetters(String letters) {
        if (StringUtils.isBlank(letters)) {
            mIndexView.setVisibility(View.GONE);
        } else {
            mIndexView.setVisibility(View.VISIBLE);
            int itemCount = letters.length();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndexView.getLayoutParams();
            lp.height = DensityUtil.dip2px(mContext, indexViewLetterItemHeight) * itemCount;
            mIndexView.setLayoutParams(lp);
            mIndexView.updateIndexLetters(letters);
        }
    }

    /**
     * Redraws the rows from the adapter's current data without loading again; before the first
     * onCreateView there is no adapter, so this does nothing.
     */
    public void refreshView() {
        if (mContactAdapter != null) {
            mContactAdapter.notifyDataSetChanged();
        }
    }

    private boolean needShowEISRow(){
        return false;

    }

    /**
     * Show lists contacts for viewing and opening details; Select adds the type header and
     * disables pull-to-refresh.
     */
    public enum WorkMode {
        Show, Select
    }

}
