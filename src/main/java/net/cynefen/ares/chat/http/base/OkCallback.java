/*
 * Turns an OkHttp response into T through the parser passed to the constructor, then reports the
 * outcome to subclasses. Success carries the HTTP status the parser recorded. Failure carries the
 * exception with the code and message the parser holds when the error arrives.
 */
package net.cynefen.ares.chat.http.base;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class OkCallback<T> extends Callback<T> {

    private OkBaseParser<T> mParser;

    /**
     * A null parser is rejected up front because each callback method reads from it.
     */
    public OkCallback(OkBaseParser<T> parser) {
        if (parser == null) {
            throw new IllegalArgumentException("Parser can't be null");
        }
        this.mParser = parser;
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws Exception {
        return mParser.parseResponse(response);
    }

    @Override
    public void onError(Call call, Exception e, int i) {
        onFailure(e, mParser.getCode(), mParser.getErrMessage());
    }

    @Override
    public void onResponse(T response, int id) {
        onSuccess(mParser.getHttpResponseCode(), response);
    }

    public abstract void onSuccess(int httpCode, T t);

    public abstract void onFailure(Throwable throwable, int errorNo, String strMsg);

}
