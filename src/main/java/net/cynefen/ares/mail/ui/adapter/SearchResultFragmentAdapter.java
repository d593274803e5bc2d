/*
 * Serves four search-result MailListFragment pages by index, in the fixed order full text, sender,
 * recipient and subject. Each page is created once in the constructor and set to SEARCH mode.
 * search sends a query only to the page that matches the given range, so the other pages keep
 * whatever results they held before.
 */
package net.cynefen.ares.mail.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.ui.fragment.MailListFragment;

public class SearchResultFragmentAdapter extends FragmentPagerAdapter {
    /**
     * The order in which pages are added sets their index: 0 is full text, 1 sender, 2 recipient
     * and 3 subject.
     */
    private List<MailListFragment> mFragments = new ArrayList<>();
    private MailListFragment mFulltextSearchResultFragment;
    private MailListFragment mSenderSearchResultFragment;
    private MailListFragment mRecipientSearchResultFragment;
    private MailListFragment mSubjectSearchResultFragment;

    public SearchResultFragmentAdapter(FragmentManager fm) {
        super(fm);

        mFulltextSearchResultFragment = new MailListFragment();
        mFulltextSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mFulltextSearchResultFragment);

        mSenderSearchResultFragment = new MailListFragment();
        mSenderSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mSenderSearchResultFragment);

        mRecipientSearchResultFragment = new MailListFragment();
        mRecipientSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mRecipientSearchResultFragment);

        mSubjectSearchResultFragment = new MailListFragment();
        mSubjectSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mSubjectSearchResultFragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance every time, so a page keeps the results its last search call
        // produced.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * The range picks a single page; searchNumber and local are passed through unchanged, and a
     * range outside the four cases does nothing.
     */
    public void search(Mail.SearchRange range, String searchNumber, boolean local) {
        switch (range) {
            case FULLTEXT:
                mFulltextSearchResultFragment.search(range, searchNumber, local);
                break;
            case SENDER:
                mSenderSearchResultFragment.search(range, searchNumber, local);
                break;
            case RECIPIENT:
                mRecipientSearchResultFragment.search(range, searchNumber, local);
                break;
            case SUBJECT:
                mSubjectSearchResultFragment.search(range, searchNumber, local);
                break;
        }
    }
}
