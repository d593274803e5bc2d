/*
 * Builds the main screen's tab fragments from a string with one letter per tab: m message, a mail,
 * c contact, d disk, s setting. Each letter maps to a MainTab class, and the fragment is created
 * by reflection. updateOrder rebuilds the list in a new letter order and reuses fragments found
 * through the current order string. getItemPosition then reports each fragment's new index, or
 * POSITION_NONE, so the pager moves or drops pages. getItemId uses the fragment's hash code, so a
 * reused fragment object keeps its id across reorders.
 */
package net.cynefen.ui.adapter;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ui.activity.MainTab;

public class MainTabsPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = MainTabsPagerAdapter.class.getSimpleName();
    /**
     * Fragments in tab order; updateOrder replaces this list as a whole.
     */
    List<Fragment> fs = new ArrayList<>();
    FragmentManager fm;
    /**
     * The letter string the fragments were built from; getFragmentByChar and
     * getFragmentIndexByChar search it.
     */
    String order;
    Handler handler;
    public MainTabsPagerAdapter(FragmentManager fm, String order) {
        super(fm);
        this.fm = fm;
        this.order = order;
        // Unknown letters are skipped, so fs can be shorter than order and indexes no longer line
        // up.
        for (int i = 0; i < order.length(); i++) {
            char aChar = order.charAt(i);
            // A failed reflection call is logged and that tab is left out, so construction carries
            // on with the remaining letters.
            try {
            if (aChar == 'm') {

                fs.add((Fragment) MainTab.MESSAGE.getClz().newInstance());
            } else if (aChar == 'a') {
                fs.add((Fragment) MainTab.MAIL.getClz().newInstance());
            } else if (aChar == 'c') {
                fs.add((Fragment) MainTab.CONTACT.getClz().newInstance());
            } else if (aChar == 'd') {
                fs.add((Fragment) MainTab.DISK.getClz().newInstance());
            } else if (aChar == 's') {
                fs.add((Fragment) MainTab.SETTING.getClz().newInstance());
            }
            }catch (Exception e){
                Log.e(TAG,"Add tab failed",e);
            }

        }
         handler = new Handler();
    }

    @Override
    public Fragment getItem(int position) {
        return fs.get(position);
    }

    @Override
    public int getCount() {
        return fs.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    /**
     * Keyed by the fragment object rather than its position, so FragmentPagerAdapter finds the
     * same fragment after it moves to another index.
     */
    @Override
    public long getItemId(int position) {
        return fs.get(position).hashCode();
    }

    /**
     * After the base class detaches the fragment, it is removed outright through its own manager;
     * any exception from that step is ignored.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        try {
            ((Fragment) object).getFragmentManager().beginTransaction().remove((Fragment) object).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Compares by identity. For example, after updateOrder("mc") from "mac", the mail fragment
     * returns POSITION_NONE and the pager destroys it, while the contact fragment returns 1.
     */
    @Override
    public int getItemPosition(Object object) {
        Fragment f = (Fragment) object;
        for (int i = 0; i < fs.size(); i++) {
            if (fs.get(i) == f){
                return i;
            }
        }
        return POSITION_NONE;
    }

    /**
     * Reuses existing fragments by their letter in the old order; a letter not present before
     * gets a new fragment.
     */
    public void updateOrder(String newOrder) {
        List<Fragment> newFragments = new ArrayList<>();
        for (int i = 0; i < newOrder.length(); i++) {
            Fragment f = getFragmentByChar(newOrder.charAt(i));
            if (f == null) {
                f = newFragmentByChar(newOrder.charAt(i));
            }
            if (f != null) {
                newFragments.add(f);
            }
        }
        // The order string is swapped only after all lookups, because getFragmentByChar reads the
        // old order.
        this.fs = newFragments;
        this.order = newOrder;
        notifyDataSetChanged();
    }

    /**
     * Returns null for an unknown letter or a failed instantiation, and updateOrder then skips
     * that letter.
     */
    private Fragment newFragmentByChar(char c) {
        try {
            if (c == 'm') {
                return (Fragment) MainTab.MESSAGE.getClz().newInstance();
            } else if (c == 'a') {
                return (Fragment) MainTab.MAIL.getClz().newInstance();
            } else if (c == 'c') {
                return (Fragment) MainTab.CONTACT.getClz().newInstance();
            } else if (c == 'd') {
                return (Fragment) MainTab.DISK.getClz().newInstance();
            } else if (c == 's') {
                return (Fragment) MainTab.SETTING.getClz().newInstance();
            }
        } catch (Exception e) {
            Log.e(TAG, "Add tab failed", e);
        }
        return null;
    }

    /**
     * Index of the letter in the current order string, or -1 if absent; for a repeated letter the
     * first match wins.
     */
    public int getFragmentIndexByChar(char c) {
        for (int i = 0; i < order.length(); i++) {
            if (order.charAt(i) == c){
                return i;
            }
        }
        return -1;
    }

    public Fragment getFragmentByChar(char c) {
        for (int i = 0; i < order.length(); i++) {
            if (order.charAt(i) == c){
                return fs.get(i);
            }
        }
        return null;
    }
}
