package net.cynefen.ares.framework.http;

import com.zhy.http.okhttp.callback.Callback;

/**
 * Callback for the server API requests sent through {@link BasicProtocol}: subclasses parse the
 * response off the main thread and get onResponse/onError on the main thread.
 */
public abstract class VmailCallBack<T> extends Callback<T> {
}
