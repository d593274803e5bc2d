/*
 * Decides for each AvatarInfo how its image is fetched. A value starting with "http" goes through
 * the GlideUrl loader that Factory gets from Glide. Any other value is read as an object key in
 * the OSS bucket through the application's OSS client. The anonymous fetcher keeps the opened
 * stream so cleanup can close it.
 */
package net.cynefen.ares.framework.glide.extension.avatar;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import java.io.InputStream;

import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.oss.OSSConstant;

import org.apache.commons.io.IOUtils;

/**
 * Loads an {@link AvatarInfo} through its URL with whatever loader is registered for GlideUrl; an
 * avatar's checksum ("avatar/<md5>", its thumbnail "..._small") is the key of its image in the OSS
 * bucket, which the app's OSS client gets.
 */
public class AvatarInfoModelLoader extends BaseGlideUrlLoader<AvatarInfo> {

    public AvatarInfoModelLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        super(urlLoader);
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final AvatarInfo model, int width, int height) {
        // Requires a non-null URL. "http" also matches "https", so both schemes take the GlideUrl
        // path; a key such as "avatar/x" goes to OSS.
        if (model.getUrl().startsWith("http")) {
            return super.getResourceFetcher(model, width, height);
        }
        return new DataFetcher<InputStream>() {
            private InputStream mStream;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                // Runs on Glide's loading thread; the OSS call blocks until the object's stream is
                // available.
                mStream = MailChatApplication.getOSSClient().getObject(
                        new GetObjectRequest(OSSConstant.OSS_BUCKET, model.getUrl())).getObjectContent();
                return mStream;
            }

            @Override
            public void cleanup() {
                // closeQuietly accepts null, so cleanup also works when loadData failed before
                // assigning the stream.
                IOUtils.closeQuietly(mStream);
            }

            @Override
            public String getId() {
                // Glide uses this as the cache key, so the object key alone identifies the image;
                // the name does not take part.
                return model.getUrl();
            }

            @Override
            public void cancel() {
            }
        };
    }

    @Override
    protected String getUrl(AvatarInfo model, int width, int height) {
        return model.getUrl();
    }

    public static class Factory implements ModelLoaderFactory<AvatarInfo, InputStream> {

        @Override
        public ModelLoader<AvatarInfo, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Asks Glide at build time for the loader registered for GlideUrl to InputStream,
            // which handles the http case.
            return new AvatarInfoModelLoader(factories.buildModelLoader(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
