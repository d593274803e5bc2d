/*
 * Plain stand-in for the vendor push SDK's client (a device push service that can't run here):
 * registration gives no id, so getRegId answers null and the app's own push server path runs;
 * the other calls change nothing.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void unregisterPush(Context context) {
    }

    public static String getRegId(Context context) {
        return null;
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void unsetAlias(Context context, String alias, String category) {
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
    }

    public static void subscribe(Context context, String topic, String category) {
    }

    public static void unsubscribe(Context context, String topic, String category) {
    }

    public static void setLocalNotificationType(Context context, int type) {
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<String>();
    }
}
