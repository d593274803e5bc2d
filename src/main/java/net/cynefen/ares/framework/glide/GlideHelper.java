/*
 * Wraps Glide 3 request builders for the app's image loading. Every request starts from one of the
 * loadImage overloads, for a String URL or a File, bound to the given context. Private builder
 * helpers then add source-only disk caching, placeholder and error images, and, when isShowLog is
 * on, a logging listener. The public display methods pick a builder and call into on a view or
 * target. The rest clears Glide's caches, measures the cache folder, converts drawables and
 * bitmaps to PNG bytes, and pauses or resumes requests.
 */
package net.cynefen.ares.framework.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.R;
import net.cynefen.ares.framework.util.FileUtil;

public class GlideHelper {

    private static GlideHelper instance;
    /**
     * Creates the shared instance on first call, without locking.
     */
    public static GlideHelper getInstance(){
        if(instance==null){
            instance=new GlideHelper();
        }
        return instance;
    }
    /**
     * Read when a head or general image builder is made, so changing it affects only requests
     * built afterwards.
     */
    private boolean isShowLog = false;

    /**
     * Glide.with ties the request to the context's lifecycle, so it is paused and cleared along
     * with that activity or fragment.
     */
    private DrawableTypeRequest<String> loadImage(Context context, String url){
        return Glide.with(context).load(url);
    }

    /***********加载图片，优先加载缩略图************/
    public void loadImageThumbnailRequest(Context context,ImageView imageView, String thumbUrl, String url,SimpleTarget<GlideDrawable> target){
        // The request for thumbUrl is set as the thumbnail of the full request, so it shows until
        // the image at url arrives; only the full request gets the SOURCE strategy.
        DrawableRequestBuilder<String> thumbnailRequest = loadImage(context, thumbUrl);
        DrawableRequestBuilder<String> thumbnailRequest1 = loadImage(context, url)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(thumbnailRequest);//SOURCE只缓存原图
        // target is used only when imageView is null; when both are given, the image goes to the
        // view.
        if(target!=null&&imageView==null)
            thumbnailRequest1.into(target);
        else
            thumbnailRequest1.into(imageView);
    }

    /***********用户头像处理***********/
    public void loadUserHeadImage(Context context, ImageView imageView,Drawable drawable) {
        // Loads through the application context, not the one passed in, so the request is not tied
        // to the caller's lifecycle; the given drawable is shown as the placeholder.
        Glide.with(MailChatApplication.getInstance())
                .load("")
                .placeholder(drawable)
                .into(imageView);
    }

    public void loadUserHeadImage(Context context, ImageView imageView,int resourceId) {
        // Also bound to the application context; the resource id is loaded as is, with no
        // placeholder or error image.
        Glide.with(MailChatApplication.getInstance())
                .load(resourceId)
                .into(imageView);
    }

    public void loadUserHeadImage(Context context, final ImageView imageView, String url) {
        // The head builder shows the default head icon while loading and the default image on
        // error. The animator first sets view alpha to 1, so the 0-to-1 fade over 500 ms is not
        // multiplied by a leftover lower alpha.
        getHeadImageWithDefaultBuilder(context, url).animate(new ViewPropertyAnimation.Animator() {
            @Override
            public void animate(View view) {
                view.setAlpha(1f);
                Animation anim = new AlphaAnimation(0, 1);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(500);
                imageView.startAnimation(anim);
            }})
                .into(imageView);
    }
    /***********常规图片处理***********/
    public void displyImage(Context context, ImageView imageView, String url) {
        // dontAnimate drops Glide's default cross-fade, so the image replaces the placeholder at
        // once.
        getImageWithDefaultBuilder(context, url).dontAnimate().into(imageView);
    }

    private DrawableRequestBuilder<String> getHeadImageWithDefaultBuilder(Context context, String url) {
        // With SOURCE only the downloaded original is kept on disk, so each display size is
        // decoded again from that file.
        return loadImage(context, url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.mipmap.icon_default_head).error(R.drawable.bg_image_default).listener(isShowLog ? new GlideLoggingListener<String, GlideDrawable>() : null);
    }

    private DrawableRequestBuilder<String> getImageWithDefaultBuilder(Context context, String url) {
        return loadImage(context, url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.bg_image_default).error(R.drawable.bg_image_default).listener(isShowLog ? new GlideLoggingListener<String, GlideDrawable>() : null);
    }

    /***********Gif图片处理***********/
    public void displyGifImage(Context context, ImageView imageView, String url) {
        getGifImageWithDefaultBuilder(context, url).dontAnimate().into(imageView);
    }

    private GifRequestBuilder<String> getGifImageWithDefaultBuilder(Context context, String url) {
        // asGif decodes the data only as an animated GIF; data that is not a GIF ends on the error
        // drawable.
        return loadImage(context, url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.bg_image_default).error(R.drawable.bg_image_default);
    }

    /***********基于本地文件处理***********/
    private DrawableTypeRequest<File> loadImage(Context context, File url){
        return Glide.with(context).load(url);
    }

    private DrawableRequestBuilder<File> getFileImageWithDefaultBuilder(Context context, File url) {
        return loadImage(context, url).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.bg_image_default).error(R.drawable.bg_image_default);
    }

    public void displyFileImage(Context context, ImageView imageView, File url) {
        // Uses the bare File request with Glide's defaults, not getFileImageWithDefaultBuilder, so
        // no placeholder, error image or SOURCE strategy is set.
        loadImage(context, url).into(imageView);
    }

    public boolean isShowLog() {
        return isShowLog;
    }

    public void setShowLog(boolean isShowLog) {
        this.isShowLog = isShowLog;
    }

    public void loadAndSaveBitmap(Context context, String url, SimpleTarget<Bitmap> target){
        // asBitmap hands target a decoded Bitmap instead of a drawable; what happens to it is up
        // to the target.
        loadImage(context, url).asBitmap().into(target);
    }

    /**
     * 在子线程清除硬盘缓存
     */
    public void clearImageDiskCache(final Context context) {
        try {
            // Glide's clearDiskCache must run off the main thread, so on the main looper it moves
            // to a new thread, and elsewhere it runs inline. The thread is not joined, so a call
            // from the main thread returns before the cache is cleared.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(context).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(context).clearDiskCache();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 清理内存缓存
     */
    public void clearImageMemoryCache(Context context) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // clearMemory must run on the main thread, so from any other thread this does
                // nothing.
                Glide.get(context).clearMemory();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * 清理缓存
     */
    public void clearImageAllCache(Context context) {
        // The disk clear may still be running when the folder deletion starts, since on the main
        // thread it runs asynchronously.
        String IMAGE_PATH = context.getExternalCacheDir() + "image_cache";
        clearImageDiskCache(context);
        clearImageMemoryCache(context);
        FileUtil.deleteFolderFile(IMAGE_PATH, true);
    }
    /**
     * 获取Glide造成的缓存大小
     * @param context
     * @return
     */
    public long getCacheSize(Context context) {
        try {
            // Measures the image_cache folder under the internal cache dir, which is where
            // GlideSettingModule puts the disk cache; any exception yields 0.
            String cacheDir = context.getCacheDir() + "/image_cache";
            return FileUtil.getFolderSize(new File(cacheDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Drawable转Byte
     */
    private byte[] drawableToBytes(Drawable drawable) {
        Bitmap bitmap = drawableToBitmap(drawable);
        return bitmapToBytes(bitmap);
    }

    /**
     * Bitmap转Byte
     */
    public byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored, and the bytes keep any alpha
        // channel.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * 将Drawable转化为Bitmap
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, and createBitmap throws on that.
        int width = drawable.getIntrinsicWidth();   // 取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        // Only fully opaque drawables get RGB_565, with 2 bytes per pixel and no alpha; anything
        // else keeps alpha in ARGB_8888. A 100x100 opaque drawable takes 20,000 bytes against
        // 40,000.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);    // 建立对应的bitmap
        Canvas canvas = new Canvas(bitmap);         // 建立对应的bitmap的画布
        // Bounds must be set before draw, because the drawable paints only inside its bounds.
        drawable.setBounds(0, 0, width, height);    // 把drawable内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 恢复Glide加载图片
     */
    public void onResume(Context context) {
        Glide.with(context).resumeRequests();
    }

    /**
     * 暂停Glide加载图片
     */
    public void onPause(Context context) {
        // Pauses every request of the RequestManager for this context until onResume is called
        // with the same context.
        Glide.with(context).pauseRequests();
    }
}
