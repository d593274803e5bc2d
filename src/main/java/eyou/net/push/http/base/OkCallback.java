/*
 * Adapts the OkHttp-utils Callback to a success/failure pair of abstract methods. The supplied
 * parser turns each raw Response into T, and the codes and error message it reports are passed on
 * to onSuccess or onFailure.
 */
package eyou.net.push.http.base;

import com.zhy.http.okhttp.callback.Callback;

import net.cynefen.ares.chat.http.base.OkBaseParser;

import okhttp3.Call;
import okhttp3.Response;

public abstract class OkCallback<T> extends Callback<T> {

    private OkBaseParser<T> mParser;

    public OkCallback(OkBaseParser<T> parser) {
        // The parser is used by every callback below, so it is rejected here rather than failing
        // later inside a network callback.
        if (parser == null) throw new IllegalArgumentException("Parser can't be null");
        mParser = parser;
    }

    public abstract void onSuccess(int code, T data);
    public abstract void onFailure(Throwable e, int code, String resultContent);


    @Override
    public T parseNetworkResponse(Response response, int id) throws Exception {
        return mParser.parseResponse(response);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        onFailure(e
                ,mParser.getCode(), mParser.getErrMessage());
    }

    @Override
    public void onResponse(T response, int id) {
        onSuccess(mParser.getHttpResponseCode(), response);
    }

}
