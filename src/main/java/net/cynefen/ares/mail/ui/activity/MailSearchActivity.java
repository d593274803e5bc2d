/*
 * Runs the mail search screen: a keyword box, four scope labels (full text, sender, recipient,
 * subject), and a ViewPager of result pages with an indicator. Every keyword edit and every scope
 * change calls the adapter's search with the current scope and keyword. mSearchRange is the shared
 * state that links the tabs to the queries. Label taps and page swipes both pass through
 * updateIndicator, which sets the scope, recolours the labels and re-runs the search. An instance
 * recreated from saved state finishes at once instead of rebuilding the screen.
 */
package net.cynefen.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.cynefen.ares.framework.base.BaseSwipeBackActivity;
import net.cynefen.ares.framework.view.SimpleIndicator;
import net.cynefen.ares.mail.R;
import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.ui.adapter.SearchResultFragmentAdapter;

public class MailSearchActivity extends BaseSwipeBackActivity {

    private EditText mKeywordEditText;
    private TextView mCancelTextView;
    private TextView mSearchFulltextTextView;
    private TextView mSearchBySenderTextView;
    private TextView mSearchByRecipientTextView;
    private TextView mSearchBySubjectTextView;

    private SimpleIndicator mSimpleIndicator;
    private ViewPager mViewPager;
    private SearchResultFragmentAdapter mAdapter;

    /**
     * Starts as full text, matching tab 0, which is the page the ViewPager shows first.
     */
    private Mail.SearchRange mSearchRange = Mail.SearchRange.FULLTEXT;

    public static void actionMailSearch(Activity activity) {
        Intent intent = new Intent(activity, MailSearchActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the screen closes before initView, so none of the views or the adapter are
        // set up.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_mail_search);
        setSwipeBack();
        initView();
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

    }

    private void initView() {

        mKeywordEditText =  findViewById(R.id.edittext_keyword);
        mCancelTextView = findViewById(R.id.cancel_tv);
        mSearchFulltextTextView = findViewById(R.id.search_fulltext_tv);
        mSearchBySenderTextView = findViewById(R.id.search_by_sender_tv);
        mSearchByRecipientTextView = findViewById(R.id.search_by_receiver_tv);
        mSearchBySubjectTextView = findViewById(R.id.search_by_subject_tv);
        mSimpleIndicator = findViewById(R.id.indicator_wrapper);

        // afterTextChanged uses mAdapter, which is assigned further down in initView. Text changes
        // only come from the user after setup, so the order holds.
        mKeywordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                // Searches on every edit, including when the box is cleared to an empty keyword,
                // using whatever scope is current.
                mAdapter.search(mSearchRange, keyword, false);

            }
        });
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSearchFulltextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCurrentItem also fires onPageSelected when the page actually changes, so a
                // tap on a different tab runs updateIndicator, and its search, twice.
                updateIndicator(0);
                mViewPager.setCurrentItem(0);
            }
        });

        mSearchBySenderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator(1);
                mViewPager.setCurrentItem(1);
            }
        });

        mSearchByRecipientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator(2);
                mViewPager.setCurrentItem(2);
            }
        });

        mSearchBySubjectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator(3);
                mViewPager.setCurrentItem(3);

            }
        });


        mViewPager =  findViewById(R.id.vp);
        // Keeps up to four pages on each side of the current one in memory, so switching among the
        // four tabs does not recreate their fragments.
        mViewPager.setOffscreenPageLimit(4);
        mAdapter = new SearchResultFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The indicator is bound after the adapter is set, so it can read the pager's pages.
        mSimpleIndicator.setViewPager(mViewPager);
    }

    /**
     * Greys all four labels, then highlights the one for the index and sets the matching scope.
     * For example, index 2 sets RECIPIENT and turns the recipient label blue. Any index outside 0
     * to 3 leaves every label grey and keeps the previous scope.
     */
    private void updateIndicator(int index) {
        mSearchFulltextTextView.setTextColor(getResources().getColor(R.color.text_grey));
        mSearchBySenderTextView.setTextColor(getResources().getColor(R.color.text_grey));
        mSearchByRecipientTextView.setTextColor(getResources().getColor(R.color.text_grey));
        mSearchBySubjectTextView.setTextColor(getResources().getColor(R.color.text_grey));

        switch (index) {
            case 0:
                mSearchRange = Mail.SearchRange.FULLTEXT;
                mSearchFulltextTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
            case 1:
                mSearchRange = Mail.SearchRange.SENDER;
                mSearchBySenderTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
            case 2:
                mSearchRange = Mail.SearchRange.RECIPIENT;
                mSearchByRecipientTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
            case 3:
                mSearchRange = Mail.SearchRange.SUBJECT;
                mSearchBySubjectTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
        }

        // Re-runs the search with the current keyword, so switching tabs refreshes results for the
        // new scope.
        mAdapter.search(mSearchRange, mKeywordEditText.getText().toString(), false);
    }
}
