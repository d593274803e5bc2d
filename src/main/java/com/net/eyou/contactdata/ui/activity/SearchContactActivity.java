/*
 * Searches contacts as the user types and shows the matches in a list; tapping a match opens
 * ContactInfoActivity with that contact's email. The scope is a static int set by
 * actionSearchContact before launch, and ContactManager.searchContact receives it together with
 * the keyword and the default account. Edits are debounced by 500 ms through a Handler and a
 * single SearchTask. Results arrive in searchContactCallback and are applied on the UI thread only
 * if they still match the current keyword. onResume and the contact-change callbacks rerun the
 * current search, and the listener registered in onCreate is removed in onDestroy.
 */
package com.net.eyou.contactdata.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.eyou.contactdata.R;
import com.net.eyou.contactdata.adapter.PersonalContactAdapter;
import com.net.eyou.contactdata.business.ContactManager;
import com.net.eyou.contactdata.business.callback.SearchContactCallback;
import com.net.eyou.contactdata.business.listener.ContactInfoListener;
import com.net.eyou.contactdata.model.ContactInfoWrapper;
import com.net.eyou.contactdata.ui.fragment.PersonalContactFragment;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.base.BaseSwipeBackActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * 搜索联系人
 */
public class SearchContactActivity extends BaseSwipeBackActivity implements SearchContactCallback, ContactInfoListener {

    /**
     * This holds the trimmed input text; it stays null until the first edit, so the first onResume
     * shows the background image.
     */
    private String keyword;
    private ContactManager mContactManager;
    // Message call-back glue for handlers
    Handler mHandler = new Handler();

    /**
     * A single task instance lets removeCallbacks cancel whichever search is still pending.
     */
    SearchTask mSearchTesk = new SearchTask();

    // Widgets
    private EditText mInputEditText;
    private ListView mContactListView;
    private ImageView mBgImageView;

    private RelativeLayout mNoResultHint;

    private TextView mCancelTextView;

    private PersonalContactAdapter mContactAdapter;
    /**
     * The static field holds the scope code set by actionSearchContact: 0, 1 or 2.
     */
    private static int searchType;
    private AccountManager accountManager;
    private Account account;


    /**
     * Null or "global" maps to 0 and "domain" to 1; any other string, for example "group", maps to
     * 2.
     */
    public static void actionSearchContact(Activity activity,String type) {
        if (type != null) {
            if (type.equals("global")) {
                setSearchType(0);
            } else if (type.equals("domain")) {
                setSearchType(1);
            } else {
                setSearchType(2);
            }
        } else {
            setSearchType(0);
        }
        Intent intent = new Intent(activity, SearchContactActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        setSwipeBack();
        initView();
        mContactManager = ContactManager.getInstance();
        accountManager = AccountManager.getInstance(this);
        account = accountManager.getDefaultAccount();
        ContactManager.getInstance().registContactInfoListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending searches are dropped so none runs after the screen is destroyed.
        mHandler.removeCallbacks(mSearchTesk);
        ContactManager.getInstance().removeContactInfoListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // This refreshes the results when the user returns, for instance from a contact's detail
        // page.
        doSearch();
    }

    private void initView() {
        mInputEditText = (EditText) findViewById(R.id.edittext_input);
        mContactListView = (ListView) findViewById(R.id.listview_contacts);
        mBgImageView = (ImageView) findViewById(R.id.imageview_bg);
        mCancelTextView = (TextView) findViewById(R.id.cancel_tv);
        mNoResultHint = (RelativeLayout) findViewById(R.id.no_result_hint);

        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                keyword = mInputEditText.getText().toString().trim();
                // Searches run only when the account's contact module is enabled and the text is
                // non-empty; clearing the field schedules nothing.
                if (account.isContactModule() && keyword.length() > 0) {
                    // Each edit cancels requests tagged 10011 and any pending task, then reposts
                    // the task; typing "a" then "ab" within 500 ms searches only "ab".
                    OkHttpUtils.getInstance().cancelTag(10011);
                    mHandler.removeCallbacks(mSearchTesk);
                    mHandler.postDelayed(mSearchTesk, 500);
                }
            }
        });

        mContactAdapter = new PersonalContactAdapter(this, PersonalContactFragment.WorkMode.Show, null, mContactListView, null);
        mContactListView.setAdapter(mContactAdapter);
        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are subtracted so the position indexes the adapter's data.
                position -= mContactListView.getHeaderViewsCount();
                ContactInfoWrapper itemData = (ContactInfoWrapper) mContactAdapter.getItem(position);
                Intent intent = new Intent(SearchContactActivity.this, ContactInfoActivity.class);
                intent.putExtra("contact_email",itemData.contactInfo.getEmail());
                startActivity(intent);
            }
        });
    }

    private void doSearch() {
        // isBlank treats null, empty and whitespace-only text alike and shows only the background
        // image.
        if (!StringUtils.isBlank(keyword)) {
            doSearch(keyword);
        } else {
            mContactListView.setVisibility(View.GONE);
            mNoResultHint.setVisibility(View.GONE);
            mBgImageView.setVisibility(View.VISIBLE);
        }
    }

    private void doSearch(String keyword) {
        mContactManager.searchContact(keyword, searchType, this, account);
    }


    /**
     * 此回调运行在非主ui界面
     * @param argKeyword
     * @param contacts
     */
    @Override
    public void searchContactCallback(final String argKeyword, final List<ContactInfoWrapper> contacts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Results for an older keyword are discarded; if "ab" returns after the user has
                // typed "abc", nothing changes.
                if (argKeyword.equals(keyword)) {
                    if (contacts != null && contacts.size() > 0) {
                        mContactListView.setVisibility(View.VISIBLE);
                        mBgImageView.setVisibility(View.GONE);
                        mNoResultHint.setVisibility(View.GONE);
                        mContactAdapter.setDatas(contacts);
                    } else {
                        mContactListView.setVisibility(View.GONE);
                        mBgImageView.setVisibility(View.GONE);
                        mNoResultHint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onContactInfoChanged(String email, ContactInfoChangeMode mode) {
        // Any contact change reruns the search for the current keyword.
        doSearch();
    }

    @Override
    public void onNeedReloadContactsInfo() {
        doSearch();
    }

    class SearchTask implements Runnable {
        @Override
        public void run() {
            doSearch();
        }
    }

    /**
     * This accessor and setSearchType read and write the same static scope field.
     */
    public static int getSearchType() {
        return searchType;
    }

    public static void setSearchType(int searchType) {
        SearchContactActivity.searchType = searchType;
    }
}
