/*
 * Reports connectivity through ConnectivityManager and opens settings screens by intent, falling
 * back from the wireless settings to the main settings screen when no activity handles the first.
 */
package net.cynefen.ares.framework.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

/**
 * Network state and the way to the system's network settings.
 */
public class NetUtil {

    private static final String TAG = NetUtil.class.getSimpleName();

    /**
     * Whether the device has a connected network right now.
     */
    public static boolean isActive(Context context) {
        if (context == null) {
            return false;
        }
        // The service is fetched through the application context, so any kind of Context works
        // here.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is known but still connecting or already disconnected counts as inactive.
        return info != null && info.isConnected();
    }

    /**
     * Opens the system's wireless and network settings, or the main settings where that screen
     * is missing.
     */
    public static void showSystemSettingView(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity, such as a service or
            // the application, needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no wireless settings screen", e);
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            if (!(context instanceof Activity)) {
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(settings);
            } catch (ActivityNotFoundException ex) {
                // If even the main settings screen can't be opened, the call logs the error and
                // returns without throwing.
                Log.e(TAG, "no settings screen", ex);
            }
        }
    }
}
