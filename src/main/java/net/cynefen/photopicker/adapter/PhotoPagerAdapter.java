/*
 * Builds one pager page per photo. instantiateItem makes a fit-centred ImageView, has GlideHelper
 * load the photo's path into it, adds it to the container and returns the view itself as the page
 * key. isViewFromObject compares that key by identity, and destroyItem removes it. The list is
 * kept by reference, so getCount always reads its current size.
 */
package net.cynefen.photopicker.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import net.cynefen.ares.framework.glide.GlideHelper;
import net.cynefen.photopicker.PagerPickFragment;
import net.cynefen.photopicker.entity.Photo;

/**
 * One full-screen page per photo of the pager fragment's list.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final List<Photo> mPhotos;

    public PhotoPagerAdapter(Context context, List<Photo> photos, PagerPickFragment fragment) {
        mContext = context;
        mPhotos = photos;
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GlideHelper.getInstance().displyImage(mContext, imageView, mPhotos.get(position).getPath());
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page key is the ImageView added in instantiateItem, so it can be removed from the
        // container directly.
        container.removeView((View) object);
    }
}
