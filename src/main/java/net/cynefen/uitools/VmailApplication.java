/*
 * Abstract application base that exposes a static instance, a language tag built from the current
 * locale, and static WebView file-chooser callbacks with their request codes.
 */
package net.cynefen.uitools;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.Locale;

public abstract class VmailApplication extends Application {

    /**
     * Nothing in this class assigns the instance, so getInstance returns null unless a subclass
     * sets it.
     */
    protected static VmailApplication sInstance;

    public static VmailApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * 判断基础数据是否初始化完毕
     */
    public abstract boolean initedComplete();

    /**
     * 获取app语言
     * ex. en_US zh_CN
     */
    public String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        // A locale of language "en" and country "US" gives "en_US". An empty country gives just
        // "en".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }


    /**
     * Kept static so the callback registered when a file chooser opens can still be reached when
     * its result comes back.
     */
    public static ValueCallback<Uri> uploadUri;
    public static ValueCallback<Uri[]> uploadUris;

    public final static int REQUEST_SELECT_FILE = 191;
    public final static int FILECHOOSER_RESULTCODE = 192;

}
