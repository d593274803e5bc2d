/*
 * Contract for opening a web address from a given Activity.
 */
package net.cynefen.ares.mail.api;

import android.app.Activity;

public interface ExternalApi {

    /**
     * 打开网址
     * @param activity 当前页面
     * @param url 网址的URL
     */
    void openUrl(Activity activity, String url);

}
