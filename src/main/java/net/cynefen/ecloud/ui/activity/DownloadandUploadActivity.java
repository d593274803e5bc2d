/*
 * Hosts an upload page and a download page in a ViewPager with two radio-button tabs and a sliding
 * cursor image. initView injects the routed extras indexid and filename before it finds the views.
 * initData reads the "file" bean list from the intent and builds the pager, passing all three
 * values to the download fragment obtained by route. Tab clicks select a page, and selecting a
 * page moves the cursor and checks the matching tab, so the two stay in step.
 */
package net.cynefen.ecloud.ui.activity;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.framework.arouter.ARouterUtil;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ecloud.R;
import net.cynefen.ecloud.bean.FileList;
import net.cynefen.ecloud.ui.adapter.MyFragmentPagerAdapter;
import net.cynefen.ecloud.ui.fragment.UploadfileFragment;

@Route(path = ARouterUtil.DISK_DOWNLOADLIST)
public class DownloadandUploadActivity extends BaseActivity {

    ImageView tv_diskdownload_back, im_cusor;
    ViewPager viewpager;
    RadioButton tv_diskdownload_uplist, tv_downloadload_lownlist;

    private ArrayList<Fragment> fragmentList;

    private int bmpW; // 动画图片宽度
    private int offset; // 动画偏移量
    private int currIndex = 0;// ViewPager当前页的标号
    String indexid;
    String filename;

    List<FileList.DataBean> dataBeans = new ArrayList<>();

    @Override
    public void initView() {
        // Must run before initData, which passes indexid and filename on to the download fragment.
        ARouter.getInstance().inject(this);
        tv_diskdownload_back = (ImageView) findViewById(R.id.tv_diskdownload_back);
        tv_diskdownload_uplist = (RadioButton) findViewById(R.id.tv_diskdownload_uplist);
        tv_diskdownload_uplist.setOnClickListener(new txListener(0));
        tv_downloadload_lownlist = (RadioButton) findViewById(R.id.tv_downloadload_lownlist);
        tv_downloadload_lownlist.setOnClickListener(new txListener(1));
        im_cusor = (ImageView) findViewById(R.id.im_cusor);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public void setListener() {
        tv_diskdownload_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getContentViewLayoutId(Bundle arg0) {
        return R.layout.disk_down;

    }

    @Override
    public void initData() {
        // The cast is unchecked and the result may be null; it is passed on to the fragment
        // unchanged.
        dataBeans = (List<FileList.DataBean>) getIntent().getSerializableExtra("file");
        InitImage();
        InitViewPager();
    }

    public void InitImage() {
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        im_cusor.setImageMatrix(matrix);// 设置动画初始位置
    }

    public void InitViewPager() {
        fragmentList = new ArrayList<>();
        UploadfileFragment uploadfileFragment = new UploadfileFragment();
        // The download fragment comes from the route path, and its arguments are set before the
        // pager adapter receives it.
        Fragment downloadFragment =(Fragment) ARouter.getInstance().build("/disk/downloadfrt").navigation();
        Bundle bundle = new Bundle();
        bundle.putString("indexid", indexid);
        bundle.putString("filename", filename);
        bundle.putSerializable("file", (Serializable) dataBeans);
        downloadFragment.setArguments(bundle);
        // List order fixes the page indices, 0 for upload and 1 for download, which match the
        // indices given to txListener.
        fragmentList.add(uploadfileFragment);
        fragmentList.add(downloadFragment);

        // 给ViewPager设置适配器
        viewpager.setAdapter(new MyFragmentPagerAdapter(
                getSupportFragmentManager(), fragmentList));
        viewpager.setCurrentItem(0);// 设置当前显示标签页为第一页
        viewpager.setOnPageChangeListener(new MyOnPageChangeListener());// 页面变化时的监听器
    }

    /**
     * ViewPager的监听器 当ViewPager中页面的状态发生改变时调用
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance in pixels between cursor positions on adjacent tabs, computed once when the
         * listener is created. Example: offset 10 and bmpW 100 give 120, so the cursor for page 1
         * sits 120 pixels right of page 0.
         */
        private int one = offset * 2 + bmpW;// 两个相邻页面的偏移量

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // The animation runs from the old tab's x to the new one's, so currIndex is updated
            // only after it is built. Example: going from 0 to 1 with one = 120 slides from 0 to
            // 120.
            Animation animation = new TranslateAnimation(one * currIndex, one * arg0, 0, 0);
            currIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(200);
            im_cusor.startAnimation(animation);

            // Checking the tab here keeps the radio buttons in step when the page changes by
            // swiping.
            if (currIndex == 0) {
                tv_diskdownload_uplist.setChecked(true);
            } else {
                tv_downloadload_lownlist.setChecked(true);
            }
        }
    }

    // 点击标签时切换到对应页面的监听器
    public class txListener implements View.OnClickListener {
        /**
         * Page index this tab selects.
         */
        private int index = 0;

        public txListener(int i) {
            super();
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Selecting the page also fires onPageSelected, which moves the cursor.
            viewpager.setCurrentItem(index);
        }
    }
}
