/*
 * Supplies a view pager with a caller-given list of fragments and a parallel array of tab titles,
 * which defaults to two built-in titles.
 */
package com.net.eyou.contactdata.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ComPerConstactAdapter extends FragmentPagerAdapter {
    private String[] title = {"企业联系人","个人通讯录"};
    private List<Fragment> mFragments = new ArrayList<>();

    public ComPerConstactAdapter(FragmentManager fm,List<Fragment> mFragments) {
        super(fm);
        this.mFragments = mFragments;
    }

    public ComPerConstactAdapter(FragmentManager fm,List<Fragment> mFragments,String[] title) {
        super(fm);
        this.mFragments = mFragments;
        this.title = title;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null fragment list counts as zero pages.
        return mFragments == null ? 0 : mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by page position, so the array needs at least as many entries as
        // there are fragments.
        return title[position];
    }
}
