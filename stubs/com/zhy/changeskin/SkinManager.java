/*
 * Stand-in for the changeskin library's SkinManager (not served). It only records the chosen skin
 * (an in-app resource suffix, or a skin package file and its package name) in SharedPreferences and
 * reports to the callback; it loads no resource plugin.
 */
package com.zhy.changeskin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zhy.changeskin.callback.ISkinChangingCallback;

import java.io.File;

public class SkinManager {

    private static final String PREF_NAME = "skin_plugin_pref";
    private static final String KEY_SUFFIX = "key_skin_suffix";
    private static final String KEY_PLUGIN_PATH = "key_plugin_path";
    private static final String KEY_PLUGIN_PKG = "key_plugin_pkg";

    private static final SkinManager INSTANCE = new SkinManager();

    private Context mContext;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context for the preferences; called by BaseSkinActivity.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        if (mContext == null) {
            throw new IllegalStateException("SkinManager.init(Context) was not called");
        }
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Switches to the in-app skin whose resources carry the given suffix; drops any skin package.
     */
    public void changeSkin(String suffix) {
        // Only the preference changes, whereas the library also reapplies the skin to the open
        // activities at once.
        prefs().edit()
                .putString(KEY_SUFFIX, suffix)
                .remove(KEY_PLUGIN_PATH)
                .remove(KEY_PLUGIN_PKG)
                .apply();
    }

    /**
     * Switches to the skin package at {@code skinPluginPath} (package {@code skinPluginPkg}).
     * A missing file or empty package name is reported to onError and changes nothing.
     */
    public void changeSkin(String skinPluginPath, String skinPluginPkg, ISkinChangingCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        if (TextUtils.isEmpty(skinPluginPath) || !new File(skinPluginPath).isFile()
                || TextUtils.isEmpty(skinPluginPkg)) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException(
                        "skin plugin not found: " + skinPluginPath + " (" + skinPluginPkg + ")"));
            }
            return;
        }
        // This runs on the calling thread, so onComplete comes before the call returns; the
        // library loads the package in the background first.
        try {
            prefs().edit()
                    .putString(KEY_PLUGIN_PATH, skinPluginPath)
                    .putString(KEY_PLUGIN_PKG, skinPluginPkg)
                    .remove(KEY_SUFFIX)
                    .apply();
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    /** Goes back to the default skin. */
    public void removeAnySkin() {
        prefs().edit()
                .remove(KEY_SUFFIX)
                .remove(KEY_PLUGIN_PATH)
                .remove(KEY_PLUGIN_PKG)
                .apply();
    }
}
