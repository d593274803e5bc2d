/*
 * Stand-in for the okhttputils callback base class (not served). parseNetworkResponse runs on the
 * HTTP worker thread; onError and onResponse are delivered on the Android main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Unlike okhttputils, this stub has no onBefore, onAfter, inProgress or validateReponse hooks to
 * override.
 */
public abstract class Callback<T> {

    /** Turns a successful response into the result; runs off the main thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /** Transport failures, cancellations, unsuccessful HTTP statuses and parse errors. */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
