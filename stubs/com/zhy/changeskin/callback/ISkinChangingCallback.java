/*
 * Stand-in for the changeskin library's skin-change listener (not served).
 */
package com.zhy.changeskin.callback;

public interface ISkinChangingCallback {

    void onStart();

    void onError(Exception e);

    void onComplete();
}
