/*
 * Plain stand-in for the vendor's push agent (a device push service that can't run here):
 * registration gives no token, so the app's own push server path runs.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.content.Context;

public class EMPushManager {

    private static EMPushManager sInstance;

    public static synchronized EMPushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EMPushManager();
        }
        return sInstance;
    }

    public void registerPush(Activity activity) {
    }
}
