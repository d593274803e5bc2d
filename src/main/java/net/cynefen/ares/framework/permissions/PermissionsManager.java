package net.cynefen.ares.framework.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks and requests runtime permissions. Requests are sent with ActivityCompat; the activity or
 * fragment that receives onRequestPermissionsResult passes the results to
 * {@link #notifyPermissionsChange(String[], int[])}, which hands them to the waiting actions.
 */
public class PermissionsManager {

    private static final int REQUEST_CODE = 1;

    private static PermissionsManager sInstance;

    private final List<PermissionsResultAction> mPendingActions = new ArrayList<PermissionsResultAction>();

    private PermissionsManager() {
    }

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    /**
     * Whether the given permission is granted to the app.
     */
    public boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests those of the permissions that are not granted yet. The action hears the outcome:
     * at once when everything is already granted, otherwise when the results come back through
     * {@link #notifyPermissionsChange(String[], int[])}.
     */
    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
            PermissionsResultAction action) {
        if (activity == null || permissions == null) {
            return;
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (action != null) {
            action.registerPermissions(permissions);
            // The granted ones are reported now, so the action only waits for the missing ones.
            for (String permission : permissions) {
                if (!missing.contains(permission)) {
                    action.onResult(permission, PackageManager.PERMISSION_GRANTED);
                }
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        if (action != null) {
            mPendingActions.add(action);
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    /**
     * Hands the results of a permission request to every waiting action; finished actions are
     * dropped.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        if (permissions == null || results == null) {
            return;
        }
        int size = Math.min(permissions.length, results.length);
        Iterator<PermissionsResultAction> iterator = mPendingActions.iterator();
        while (iterator.hasNext()) {
            PermissionsResultAction action = iterator.next();
            for (int i = 0; i < size; i++) {
                if (action.onResult(permissions[i], results[i])) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
}
