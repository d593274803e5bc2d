/*
 * Attaches to Glide requests to log every failure with its stack trace at error level and every
 * loaded resource at debug level. Returning false from both leaves Glide's normal handling in
 * place.
 */
package net.cynefen.ares.framework.glide;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import net.cynefen.ares.framework.log.MLog;

/**
 * Logs how each Glide request ends and leaves the handling to Glide (returns false).
 */
public class GlideLoggingListener<T, R> implements RequestListener<T, R> {

    private static final String TAG = "GlideLoggingListener";

    @Override
    public boolean onException(Exception e, T model, Target<R> target, boolean isFirstResource) {
        MLog.e(TAG, String.format("onException(%s, %s, %s, %s)", e, model, target, isFirstResource), e);
        // False lets Glide go on with its own error handling, such as showing the error
        // placeholder.
        return false;
    }

    @Override
    public boolean onResourceReady(R resource, T model, Target<R> target, boolean isFromMemoryCache,
            boolean isFirstResource) {
        MLog.d(TAG, String.format("onResourceReady(%s, %s, %s, %s, %s)", resource, model, target,
                isFromMemoryCache, isFirstResource));
        // False lets Glide deliver the resource to the target itself.
        return false;
    }
}
