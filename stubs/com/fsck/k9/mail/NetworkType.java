/*
 * Stand-in for com.fsck.k9.mail.NetworkType from the K-9 mail library, which is not served. Not
 * the real class: written from this app's callers; the stand-in hands the mail work on to Jakarta
 * Mail.
 */
package com.fsck.k9.mail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Kind of network the device is on, asked by StoreConfig.useCompression. */
public enum NetworkType {
    WIFI,
    MOBILE,
    OTHER;

    /** The type of the active network; OTHER when unknown or not allowed to ask. */
    public static NetworkType fromContext(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return WIFI;
                    case ConnectivityManager.TYPE_MOBILE:
                        return MOBILE;
                    default:
                        break;
                }
            }
        } catch (RuntimeException e) {
            // No ACCESS_NETWORK_STATE permission or no service: fall through
        }
        return OTHER;
    }
}
