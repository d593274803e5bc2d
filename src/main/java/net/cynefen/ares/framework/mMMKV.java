/*
 * Lazily opens one shared multi-process MMKV store, encrypted with
 * MailChatApplication.MMKVCRYPTKEY as read on first call.
 */
package net.cynefen.ares.framework;

import com.tencent.mmkv.MMKV;

public abstract class mMMKV {
    protected static MMKV instance;

    public static MMKV getInstance() {
        if (instance == null) {
            instance = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, MailChatApplication.MMKVCRYPTKEY);
        }
        return instance;
    }
}
