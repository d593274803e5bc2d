/*
 * Declares three no-argument callbacks that mark an operation's start, success and failure.
 */
package net.cynefen.ares.framework.listener;

/**
 * 客户端回调
 */

public interface ClientCallBack {
    void onStart();
    void onSuccess();
    void onFailed();
}
