package net.cynefen.ares.framework.permissions;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Result of one permission request made through {@link PermissionsManager}. {@link #onGranted()}
 * runs once every requested permission is granted; {@link #onDenied(String)} runs for the first
 * permission that is refused, and the action then ends. Both run on the main thread.
 */
public abstract class PermissionsResultAction {

    private final Set<String> mPendingPermissions = Collections.synchronizedSet(new HashSet<String>());

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mFinished = false;

    /**
     * Every requested permission has been granted.
     */
    public abstract void onGranted();

    /**
     * The given permission has been refused.
     */
    public abstract void onDenied(String permission);

    /**
     * Records the permissions this action still waits for.
     */
    final void registerPermissions(String[] permissions) {
        Collections.addAll(mPendingPermissions, permissions);
    }

    /**
     * Takes one result for a permission. Returns true when the action is finished (all granted or
     * one denied) and no longer needs results.
     */
    final synchronized boolean onResult(final String permission, int result) {
        if (mFinished) {
            return true;
        }
        if (!mPendingPermissions.remove(permission)) {
            return false;
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            if (mPendingPermissions.isEmpty()) {
                mFinished = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        onGranted();
                    }
                });
                return true;
            }
            return false;
        }
        mFinished = true;
        mPendingPermissions.clear();
        post(new Runnable() {
            @Override
            public void run() {
                onDenied(permission);
            }
        });
        return true;
    }

    private void post(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
