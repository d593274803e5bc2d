/*
 * Plain stand-in for the vendor push SDK's client (a device push service that can't run here):
 * registration gives the device a registration id, made at its first registration and kept in the
 * app's preferences ("mipush"), which getRegId returns until the app unregisters; nothing is pushed
 * to it. The other calls change nothing.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MiPushClient {

    private static final String REG_ID = "reg_id";

    public static void registerPush(Context context, String appId, String appKey) {
        if (getRegId(context) == null) {
            // The SDK gets the id from the push service in the background and reports it to the
            // app's receiver; here a random UUID is stored at once.
            preferences(context).edit().putString(REG_ID, UUID.randomUUID().toString()).commit();
        }
    }

    public static void unregisterPush(Context context) {
        preferences(context).edit().remove(REG_ID).commit();
    }

    public static String getRegId(Context context) {
        return preferences(context).getString(REG_ID, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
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
