/*
 * Shows the default account's same-domain contacts in a list with a side letter index, loading
 * them through ContactManager and taking results through the LoadSameDomainContactCallback
 * methods. The WorkMode in the arguments chooses between Show, where row taps open
 * ContactInfoActivity and pull-to-refresh reloads and syncs, and Select, which adds a contact-type
 * header and disables refresh. Unlike the personal list, a new view is inflated on every
 * onCreateView and results reach the adapter unfiltered. The fragment listens for contact changes
 * from onCreate to onDestroy and reloads only in Show mode.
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
import com.net.eyou.contactdata.adapter.SameDomainContactAdapter;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.business.callback.LoadSameDomainContactCallback;
import com.net.eyou.contactdata.business.listener.ContactInfoListener;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.activity.ContactInfoActivity;
import com.net.eyou.contactdata.util.IndexView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.util.DensityUtil;

import org.apache.commons.lang3.StringUtils;

public class SameDomainContactFragment extends Fragment implements LoadSameDomainContactCallback,
        ContactInfoListener {

    public enum WorkMode {
        Show, Select
    }

    /**
     * Argument key under which callers store a serialized WorkMode; onCreate reads it.
     */
    public static final String BUNDLE_KEY_WORK_MODE = "work_mode";
    /**
     * Height in dp of each index letter, used by updateIndexViewLetters to size the index.
     */
    private static int indexViewLetterItemHeight = 16;
    private LinearLayout mSameDomainContactLinearLayout;
    private LinearLayout mPContactLinearLayout;
    private LinearLayout mFContactLinearLayout;
    private WorkMode mWorkMode;
    protected ListView mContactListView;
    private SwipeRefreshLayout mRefreshLayout;
    private SameDomainContactAdapter mContactAdapter;
    protected FrameLayout mIndexHintFrameLayout;
    protected TextView mIndexHintTextView;
    protected IndexView mIndexView;
    private Context mContext;
    private AccountManager mAccountManager;
    private Account mAccount;

    private ContactManager mContactManager;
    private View mBottomDivider;
    private RelativeLayout mIndexViewWrapper;
    private View mHeaderView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactManager = ContactManager.getInstance();
        mAccountManager = AccountManager.getInstance(mContext);
        mAccount = mAccountManager.getDefaultAccount();
        Bundle mBundle = getArguments();
        // Arguments must be present and contain a WorkMode here; with a null mode neither the Show
        // nor the Select branches run.
        mWorkMode = (WorkMode) mBundle.getSerializable(BUNDLE_KEY_WORK_MODE);
        // Paired with removeContactInfoListener in onDestroy so no notifications reach a destroyed
        // fragment.
        mContactManager.registContactInfoListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContactManager.removeContactInfoListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated fresh each time, so every call gets a new ListView and the Select header below
        // is added to that new list only once.
        View contentView = inflater.inflate(R.layout.fragment_samedomain_contact, container, false);
        mIndexHintFrameLayout = (FrameLayout) contentView.findViewById(R.id.slide_frameLayout);
        mIndexHintTextView = (TextView) contentView.findViewById(R.id.slide_select_result);
        mIndexView = (IndexView) contentView.findViewById(R.id.index_view);
        mIndexView.setOnIndexTouchListener(new IndexView.OnIndexTouchListener() {
            @Override
            public void onIndexTouchMove(char letter) {
                mIndexHintFrameLayout.setVisibility(View.VISIBLE);
                mIndexHintTextView.setVisibility(View.VISIBLE);
                mIndexHintTextView.setText("" + letter);

                // -1 means no scroll; any other value goes straight to smoothScrollToPosition.
                int position = mContactAdapter.letterToPosition(letter);
                if (position != -1) {
                    mContactListView.smoothScrollToPosition(position);
                }
            }

            @Override
            public void onIndexTouchUp() {
                // Only the frame is hidden; the hint text keeps its visibility and is replaced on
                // the next move.
                mIndexHintFrameLayout.setVisibility(View.GONE);
            }
        });
        mContactListView = (ListView) contentView.findViewById(R.id.listview_contact);
        // No null check on mHeaderView is needed here because each new view brings its own
        // ListView without a header.
        if (mWorkMode == WorkMode.Select) {
            mHeaderView =
                    inflater.inflate(R.layout.layout_contact_type_header, mContactListView, false);
            mBottomDivider = mHeaderView.findViewById(R.id.bottom_divider);
            mContactListView.addHeaderView(mHeaderView);
            ImageView ivEisContactArrow = mHeaderView.findViewById(R.id.eis_contact_arrow);
            ivEisContactArrow.setImageResource(R.drawable.icon_chat_arrow_down);
            mPContactLinearLayout = mHeaderView.findViewById(R.id.p_contact_ll);
            mFContactLinearLayout = mHeaderView.findViewById(R.id.f_contact_ll);
            // In this list the eis row holds the same-domain entry; tapping it only writes a debug
            // log, while the other two rows send analytics events.
            mSameDomainContactLinearLayout = mHeaderView.findViewById(R.id.eis_contact_ll);
            mSameDomainContactLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("xxx", "xxx");
                }
            });
            mPContactLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "choose_contact_personal");
                }
            });
            mFContactLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(mContext, "choose_contact_frequent");
                }
            });
            mIndexViewWrapper = (RelativeLayout) contentView.findViewById(R.id.indexview_wrapper);
            // Runs on every layout pass, moving the index wrapper down by the header's current
            // height so the index starts under the header; a 96 px header gives a 96 px top
            // margin.
            mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndexViewWrapper.getLayoutParams();
                    lp.setMargins(0, mHeaderView.getHeight(), 0, 0);
                    mIndexViewWrapper.setLayoutParams(lp);
                }
            });
        }
        // The adapter is rebuilt with each view, so rows appear only after the load started by
        // initData returns.
        mContactAdapter =
                new SameDomainContactAdapter(getActivity(), mWorkMode, this, mContactListView);
        mContactListView.setAdapter(mContactAdapter);
        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views take the first ListView positions; with one header, position 4 is
                // adapter item 3, and the header itself gives -1 and is skipped.
                int realPosition = position - mContactListView.getHeaderViewsCount();
                if (realPosition >= 0 && realPosition < mContactAdapter.getCount()) {
                    ContactInfoWrapper contactInfoWrapper = (ContactInfoWrapper) mContactAdapter.getItem(realPosition);
                    if (mWorkMode == WorkMode.Select) {
                    } else if (mWorkMode == WorkMode.Show) {
                        Intent intent =
                                new Intent(getActivity(), ContactInfoActivity.class);
                        intent.putExtra("contact_email", contactInfoWrapper.contactInfo.getEmail());
                        getActivity().startActivity(intent);
                    }
                }
            }

        });
        mRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefreshlayout);
        // Pulling reloads the list and asks the manager to sync the emails now shown, skipping the
        // sync when there are none.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mContactManager.loadSameDomainContact(SameDomainContactFragment.this, mAccount);
                List<String> emails = contactEmailsForUpdate();
                if (emails.size() > 0) {
                    mContactManager.syncContactsInfo(emails, mAccount);
                }
            }
        });
        if (mWorkMode == WorkMode.Select) {
            mRefreshLayout.setEnabled(false);
        }
        // Called after mRefreshLayout and mContactAdapter exist, since both the spinner and the
        // success callback use them.
        initData();

        return contentView;
    }

    /**
     * The spinner set here is cleared in loadSameDomainContactSuccess or
     * loadSameDomainContactFail.
     */
    private void initData() {
        mRefreshLayout.setRefreshing(true);
        mContactManager.loadSameDomainContact(this, mAccount);
    }

    /**
     * The UI update is posted to the UI thread. The result is ignored when the fragment is no
     * longer attached to an activity.
     */
    @Override
    public void loadSameDomainContactSuccess(final List<ContactInfoWrapper> sameDomainContacts) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In Select mode the divider under the header is hidden when contacts exist and
                // shown for a null or empty list.
                if (mWorkMode == WorkMode.Select) {
                    if (sameDomainContacts != null && sameDomainContacts.size() > 0) {
                        mBottomDivider.setVisibility(View.GONE);
                    } else {
                        mBottomDivider.setVisibility(View.VISIBLE);
                    }
                }
                mRefreshLayout.setRefreshing(false);
                // The manager's list goes to the adapter as is, without the copy and filtering the
                // personal list applies.
                mContactAdapter.setDatas(sameDomainContacts);
            }
        });
    }

    @Override
    public void loadSameDomainContactFail(Exception exception) {
        // Clears the spinner and leaves the adapter's current rows in place; Select mode shows the
        // divider as for an empty result.
        mRefreshLayout.setRefreshing(false);
        if (mWorkMode == WorkMode.Select) {
            mBottomDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContactInfoChanged(String changedEmail, ContactInfoChangeMode mode) {
        // Ignored until the first onCreateView creates the adapter; the reload result arrives
        // through loadSameDomainContactSuccess.
        if (mContactAdapter != null) {
            if(mWorkMode == WorkMode.Show){
                mContactManager.loadSameDomainContact(this, mAccount);
            }

        }
    }

    @Override
    public void onNeedReloadContactsInfo() {

        if (mContactAdapter != null) {
            if (mWorkMode == WorkMode.Show) {
                mContactManager.loadSameDomainContact(this, mAccount);
            }

        }
    }

    /**
     * A null or blank string hides the index. Otherwise, if dip2px turns 16 dp into 32 px, 26
     * letters give an index 832 px tall.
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
     * Gathers the email of every wrapper in adapter order, duplicates included; an empty adapter
     * gives an empty list.
     */
    private List<String> contactEmailsForUpdate() {
        List<String> emails = new ArrayList<String>();
        List<ContactInfoWrapper> contactInfos = mContactAdapter.getDatas();
        if (contactInfos.size() > 0){
            for (ContactInfoWrapper info:contactInfos) {
                emails.add(info.getEmail());
            }
        }
        return emails;
    }
}
