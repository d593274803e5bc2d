/*
 * A Glide bitmap transformation that does not use the bitmap Glide decoded. It returns
 * ImageUtil.decodeScaleImage for the stored file path, at the width and height given at
 * construction.
 */
package net.cynefen.ares.framework.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import net.cynefen.ares.framework.util.ImageUtil;

public class RotateTransformation extends BitmapTransformation {
    private String mPath;
    private float mHight,mWidth;
    public RotateTransformation(Context context, String path,float width,float hight) {
        super(context);
        this.mPath = path;
        this.mWidth=width;
        this.mHight=hight;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Glide's outWidth and outHeight are not used; the size comes from the constructor.
        return ImageUtil.decodeScaleImage(mPath, mWidth, mHight);
    }

    @Override public String getId() {
        // Glide adds this id to its cache key; it holds only the class name, not mPath or the
        // sizes.
        return getClass().getName();
    }
}
