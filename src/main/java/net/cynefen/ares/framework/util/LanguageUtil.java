/*
 * Compares the language of the locale in the context's resource configuration with a requested
 * one.
 */
package net.cynefen.ares.framework.util;

import android.content.Context;

import java.util.Locale;

/**
 * The language the app's resources are shown in.
 */
public class LanguageUtil {

    /**
     * Whether the app currently shows the language of locale (the country is not compared, so
     * Locale.CHINESE matches zh_CN and zh_TW).
     */
    @SuppressWarnings("deprecation")
    public static boolean isSwichLanguage(Context context, Locale locale) {
        // Configuration.locale is deprecated, hence the suppression; a null locale on either side
        // gives false.
        Locale current = context.getResources().getConfiguration().locale;
        return current != null && locale != null
                && current.getLanguage().equals(locale.getLanguage());
    }
}
