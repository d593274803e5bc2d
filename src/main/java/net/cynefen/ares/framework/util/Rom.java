/*
 * Detects vendor systems by reading build properties through reflection on
 * android.os.SystemProperties, caching each answer in a static Boolean the first time it is asked.
 * A property that is present and non-empty marks the system. A failed read gives "" and so counts
 * as absent.
 */
package net.cynefen.ares.framework.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Tells the vendor systems apart by the system properties they set: EMUI (Huawei) and MIUI
 * (Xiaomi), which have their own push services.
 */
public class Rom {

    private static final String TAG = Rom.class.getSimpleName();

    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * Null until first checked; the synchronized getters make sure the check and the assignment
     * happen once.
     */
    private static Boolean sEmui;
    private static Boolean sMiui;

    public static synchronized boolean isEmui() {
        if (sEmui == null) {
            // A failed read is cached as false too, so it is not retried while the process lives.
            sEmui = !TextUtils.isEmpty(getSystemProperty(KEY_EMUI_VERSION));
        }
        return sEmui;
    }

    public static synchronized boolean isMiui() {
        if (sMiui == null) {
            sMiui = !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME));
        }
        return sMiui;
    }

    /**
     * A system property through the hidden android.os.SystemProperties; "" if it is unset or
     * can't be read.
     */
    static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            // The null receiver works because get is a static method.
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            Log.w(TAG, "can't read system property " + key, e);
            return "";
        }
    }
}
