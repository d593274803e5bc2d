/*
 * Pages a ViewPager over a fixed list of prebuilt views, adding each view to the container when
 * its page is created and removing it when the page is destroyed.
 */
package net.cynefen.ares.framework.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

	private List<View> mViewList;

	public ViewPagerAdapter(List<View> viewList) {
		super();
		mViewList = viewList;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mViewList.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view itself is returned as the page key, which lets isViewFromObject compare by
		// identity.
		container.addView(mViewList.get(position));
		return mViewList.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return mViewList == null ? 0 : mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

}
