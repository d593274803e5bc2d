/*
 * Configures Glide at start-up as a GlideModule. The disk cache is capped at 300 MB in the
 * image_cache folder under the app's internal cache. The memory cache is an LRU sized from the
 * heap limit. GlideUrl requests are fetched through OkHttp, and AvatarInfo models through
 * AvatarInfoModelLoader.
 */
package net.cynefen.ares.framework.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import net.cynefen.ares.framework.glide.extension.avatar.AvatarInfo;
import net.cynefen.ares.framework.glide.extension.avatar.AvatarInfoModelLoader;

public class GlideSettingModule implements GlideModule {
    int MEMORY_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * maxMemory is the heap limit in bytes; the memory cache gets an eighth of it, so a 256 MB
     * heap gives 32 MB.
     */
    int maxMemory = (int) Runtime.getRuntime().maxMemory();

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        //硬盘缓存处理
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "image_cache", 300*1024*1024));//300M
        //内存中最大缓存
        builder.setMemoryCache(new LruResourceCache(maxMemory/8));
    }

    /**
     * Registering for GlideUrl with InputStream replaces Glide's default network loader for that
     * pair.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
        //Register the GlideUrl Class.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
        // AvatarCircleView loads AvatarInfo models; they go through the GlideUrl loader above.
        glide.register(AvatarInfo.class, InputStream.class, new AvatarInfoModelLoader.Factory());
    }
}
