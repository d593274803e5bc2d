/*
 * Hosts a pager with two signature pages, supplied by MailSignAdapter: per-account signatures at
 * position 0 and a global signature otherwise. The tab strip is hidden but still bound to the
 * pager, and the page-change listener registered on it keeps mCurrentPosition in step with the
 * visible page. saveMailSign uses that position to decide what to save, then closes the activity.
 */
package net.cynefen.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

import net.cynefen.R;
import net.cynefen.ares.framework.base.BaseFragment;
import net.cynefen.ares.framework.util.DensityUtil;
import net.cynefen.chat.keyboard.util.KeyboardUtils;
import net.cynefen.ui.adapter.MailSignAdapter;

/**
 * 设置邮件签名fragment
 */

public class MailSignSettingFragment extends BaseFragment {

    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mMailSignViewPager;
    private MailSignAdapter mMailSignAdapter;
    /**
     * Starts at 0, so saving before any page change saves the per-account signatures.
     */
    private int mCurrentPosition = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_mail_sign;
    }

    @Override
    public void initView(View view) {
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The strip stays attached to the pager while hidden, because its page-change callback is
        // the only thing that updates mCurrentPosition.
        mPagerSlidingTabStrip.setVisibility(View.GONE);
        mMailSignViewPager = (ViewPager) view.findViewById(R.id.vp_mail_sign);
    }

    @Override
    public void setListener() {
        // PagerSlidingTabStrip passes the pager's page events on to this listener once
        // setViewPager has linked them in initData.
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initData() {

        mMailSignAdapter = new MailSignAdapter(getActivity(), getFragmentManager());
        mMailSignViewPager.setAdapter(mMailSignAdapter);

        //设置ViewPager绑定PagerSlidingTabStrip
        mPagerSlidingTabStrip.setViewPager(mMailSignViewPager);
        //设置下划线颜色
        mPagerSlidingTabStrip.setIndicatorColor(getActivity().getResources().getColor(R.color.lock_right_line));
        //设置下划线高度
        mPagerSlidingTabStrip.setIndicatorHeight(DensityUtil.dip2px(getActivity(), 2.0F));
    }

    /**
     * 按当前页面保存账号签名或全局签名，并关闭页面
     */
    public void saveMailSign() {
        // Page 0 saves each account's own signature. Any other page saves the global signature and
        // then copies that same text onto every account.
        if (mCurrentPosition == 0) {
            mMailSignAdapter.saveAccountMailSignSet();
        } else {
            String sign = mMailSignAdapter.saveGlobalMailSignSet();
            mMailSignAdapter.saveAccountMailSignSet(sign);
        }
        // The activity always closes after saving, including the case where nothing was edited.
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides any keyboard opened by the signature editors so it does not stay on screen after
        // the page is gone.
        KeyboardUtils.closeSoftKeyboard(getActivity());
    }
}
