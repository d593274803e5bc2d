/*
 * Pages between two signature-setting fragments, one per-account and one global, with titles from
 * string resources. Both fragments are created once in the constructor and returned as they are
 * from getItem. The save methods reach them by fixed index to trigger their saves.
 */
package net.cynefen.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.R;
import net.cynefen.ui.fragment.MailSignAccountSettingFragment;
import net.cynefen.ui.fragment.MailSignGlobalSettingFragment;

public class MailSignAdapter extends FragmentPagerAdapter {
    private final String[] TITLES;
    private List<Fragment> mFragments;
    private Context mContext;

    public MailSignAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.mContext=context;
        mFragments=new ArrayList<>();
        mFragments.add(new MailSignAccountSettingFragment());
        mFragments.add(new MailSignGlobalSettingFragment());
        // Titles follow the fragment order: index 0 is the account page and index 1 the global
        // page. getCount uses this array's length, which is 2.
        TITLES=new String[] {mContext.getString(R.string.mail_sign_account_title),
        mContext.getString(R.string.mail_sign_global_title)};
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }


    /**
     * The cast relies on the constructor adding the account fragment first.
     */
    public void saveAccountMailSignSet(){
        MailSignAccountSettingFragment fragment=(MailSignAccountSettingFragment)mFragments.get(0);
        fragment.saveAccountMailSignSet();
    }

    public void saveAccountMailSignSet(String content){
        MailSignAccountSettingFragment fragment=(MailSignAccountSettingFragment)mFragments.get(0);
        fragment.saveAccountMailSignSet(content);
    }

    /**
     * Returns whatever the global fragment's save method yields.
     */
    public String saveGlobalMailSignSet(){
        MailSignGlobalSettingFragment fragment=(MailSignGlobalSettingFragment)mFragments.get(1);
        return fragment.saveGlobalMailSignSet();
    }


}
