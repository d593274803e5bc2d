/*
 * Base application that initialises MMKV at startup and exposes a static OSS client shared across
 * the app.
 */
package net.cynefen.ares.framework;

import com.alibaba.sdk.android.oss.OSSClient;
import com.tencent.mmkv.MMKV;

import net.cynefen.ares.framework.log.MLog;
import net.cynefen.uitools.VmailApplication;

public abstract class MailChatApplication extends VmailApplication {

    public static String MMKVCRYPTKEY = "YOUR_MMKV_CRYPT_KEY";
    /**
     * Holds no value until a subclass assigns it, so getOSSClient returns null before that.
     */
    protected static OSSClient mOSSClient;

    public static OSSClient getOSSClient() {
        return mOSSClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before mMMKV.getInstance, since MMKV instances cannot be opened before
        // initialize.
        String mmkvRoot = MMKV.initialize(this);
        MLog.i("MMKV >>>>>>root: " + mmkvRoot);
    }
}
