package net.cynefen.ares.framework.glide.extension.avatar;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import java.io.InputStream;

/**
 * Loads an {@link AvatarInfo} through its URL with whatever loader is registered for GlideUrl.
 */
public class AvatarInfoModelLoader extends BaseGlideUrlLoader<AvatarInfo> {

    public AvatarInfoModelLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        super(urlLoader);
    }

    @Override
    protected String getUrl(AvatarInfo model, int width, int height) {
        return model.getUrl();
    }

    public static class Factory implements ModelLoaderFactory<AvatarInfo, InputStream> {

        @Override
        public ModelLoader<AvatarInfo, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new AvatarInfoModelLoader(factories.buildModelLoader(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
