/*
 * Shows a full-screen pager over the images passed in the intent extras, starting at a given
 * position. It keeps an "index/count" label in step with the pager and can save the current image
 * to storage. initData sizes mFragmentArray to the image list and attaches ImagePagerAdapter. Its
 * getItem creates one ImageBrowseFragment per page and records it in mFragmentArray, which lets
 * the save button find the current page's ImageView. onPageSelected updates mCurrentPostion and
 * the label.
 */
package net.cynefen.ares.chat.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.ui.fragment.ImageBrowseFragment;
import net.cynefen.ares.framework.base.BaseActivity;
import net.cynefen.ares.framework.constant.GlobalConstants;
import net.cynefen.ares.framework.model.PicUrls;
import net.cynefen.ares.framework.util.FileUtil;
import net.cynefen.ares.framework.util.SystemTool;
import net.cynefen.uitools.ToastUtil;

/**
 * 图片浏览器类
 */
public class ImageBrowserActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mImageViewPager;
    private List<PicUrls> imgUrlList;
    /**
     * Filled lazily by getItem, one slot per image. A slot stays null until its page has been
     * created, and it is overwritten when the pager recreates that page.
     */
    private ImageBrowseFragment[] mFragmentArray;
    private int mCurrentPostion = 0;

    private ImageView mCurrentImageView;
    public static final String BUNDLE_KEY_IMAGE_LIST = "bundle_key_images_list";
    public static final String BUNDLE_KEY_POSITION = "bundle_key_position";

    private Button mSaveBtn;
    private Button mBtnShowOriginalimage;
    private TextView mTextViewCount;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        SystemTool.hideStatusBar(this);
        return R.layout.activity_image_browser;
    }

    @Override
    protected void onBeforeSetContentLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void initView() {
        mImageViewPager = (ViewPager) findViewById(R.id.pager);
        mTextViewCount = (TextView) findViewById(R.id.tv_image_index);
        mBtnShowOriginalimage = (Button) findViewById(R.id.btn_original_image);
        mSaveBtn = (Button) findViewById(R.id.btn_save_image);
        // Alpha 122 out of 255 makes the save button's background about half transparent.
        mSaveBtn.getBackground().setAlpha(122);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        imgUrlList = new ArrayList<>();
        Bundle bundle = intent.getExtras();
        // The extras must carry the list and a position. A missing position falls back to the
        // first image.
        imgUrlList = bundle.getParcelableArrayList(BUNDLE_KEY_IMAGE_LIST);
        mCurrentPostion = bundle.getInt(BUNDLE_KEY_POSITION, 0);
        mFragmentArray = new ImageBrowseFragment[imgUrlList.size()];

        // 设置适配器
        ImagePagerAdapter mImagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mImageViewPager.setAdapter(mImagePagerAdapter);
        mImageViewPager.setCurrentItem(mCurrentPostion);
        // Called directly so the label shows for the starting page without waiting for a page
        // change.
        onPageSelected(mCurrentPostion);
    }

    @Override
    public void setListener() {
        // ViewPager raises limits below 1 to 1, so neighbouring pages are still kept.
        mImageViewPager.setOffscreenPageLimit(0);
        mImageViewPager.addOnPageChangeListener(this);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the current page's fragment has not been created yet, the click is ignored.
                ImageBrowseFragment fragment = mFragmentArray[mCurrentPostion];
                if (fragment != null) {
                    mCurrentImageView = fragment.getImageView();
                    saveImg(mCurrentImageView);
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        mCurrentPostion = i;
        int imgCount = imgUrlList.size();
        // With 5 images and page index 2, the label reads "3/5". A single image hides the label.
        if (imgCount > 1) {
            mTextViewCount.setVisibility(View.VISIBLE);
            mTextViewCount.setText((i + 1) + "/" + imgCount);
        } else {
            mTextViewCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imgUrlList == null ? 0 : imgUrlList.size();
        }

        @Override
        public Fragment getItem(int position) {

            ImageBrowseFragment fragment = new ImageBrowseFragment();
            Bundle args = new Bundle();
            // Each fragment receives its PicUrls entry under "bundle_key_images_url".
            args.putParcelable("bundle_key_images_url", imgUrlList.get(position));
            fragment.setArguments(args);
            mFragmentArray[position] = fragment;
            return fragment;
        }
    }

    private void saveImg(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // Only a BitmapDrawable can be saved. A missing drawable, such as an image that has not
        // loaded, or any other drawable type shows the failure toast.
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            ToastUtil.toast(getResources().getString(R.string.save_fail));
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        try {
            // The file name is PHOTO_DEF_DIR plus the bitmap's hashCode plus ".jpeg". A false
            // result and an IOException both end in the failure toast.
            if (FileUtil.saveImageToSD(ImageBrowserActivity.this, GlobalConstants.PHOTO_DEF_DIR
                    + bitmap.hashCode() + ".jpeg", bitmap, 100)) {
                ToastUtil.toast(getResources().getString(R.string.save_success));
            } else {
                ToastUtil.toast(getResources().getString(R.string.save_fail));
            }
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.toast(getResources().getString(R.string.save_fail));
        }
    }

}
