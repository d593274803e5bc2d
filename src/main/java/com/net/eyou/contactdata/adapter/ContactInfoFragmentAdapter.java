/*
 * Builds the two pages of a contact's detail pager: a profile page given the contact's email and a
 * serialized UserEntity, and a mail history page given only the email. The titles array is indexed
 * by the same positions, so the order in which fragments are added must match it. refreshFragments
 * lets the owner reload whichever pages support refreshing.
 */
package com.net.eyou.contactdata.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.net.eyou.contactdata.model.UserEntity;
import com.net.eyou.contactdata.ui.fragment.ContactInfoFragment;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.ui.fragment.RefreshableFragment;
import net.cynefen.ares.mail.ui.fragment.ContactMailsFragment;

public class ContactInfoFragmentAdapter extends FragmentPagerAdapter {
    private String[] titles = {"资料", "往来邮件"};
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private static final String CONTACT_MAIL_FRAGMENT_CLASS_NAME = "cn.mailchat.ares.mail.ui.fragment.ContactMailsFragment";
    public static final String CONTACT_EMAIL = "contact_email";

    public ContactInfoFragmentAdapter(FragmentManager fm, String contactEmail, UserEntity bean) {
        super(fm);
        Bundle args = new Bundle();
        args.putString(CONTACT_EMAIL, contactEmail);
        // The entity is stored under the key userBean, and whoever reads these arguments must use
        // that same key.
        args.putSerializable("userBean",bean);
        ContactInfoFragment contactInfoFragment = new ContactInfoFragment();
        contactInfoFragment.setArguments(args);
        mFragments.add(contactInfoFragment);
        ContactMailsFragment contactMailsFragment = new ContactMailsFragment();
        Bundle mailArgs = new Bundle();
        mailArgs.putString(CONTACT_EMAIL, contactEmail);
        contactMailsFragment.setArguments(mailArgs);
        mFragments.add(contactMailsFragment);
    }

    public void refreshFragments() {
        // Only pages that are RefreshableFragment are refreshed; any other page is skipped.
        for (Fragment f : mFragments) {
            if (f instanceof RefreshableFragment) {
                ((RefreshableFragment) f).refresh();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
