/*
 * Parses the common envelope: records "code", "result" and "error" on the parser, then
 * deserializes only the "data" member into the type given at construction.
 */
package net.cynefen.ares.chat.http.parser;

import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import net.cynefen.ares.chat.http.base.OkJsonParser;
import net.cynefen.ares.framework.log.MLog;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser<T> extends OkJsonParser<T> {

    private Type mDataType;

    public JsonParser(Type type) {
        this.mDataType = type;
    }

    @Override
    public T parse(Response response) throws IOException {
        String text = response.body().string();
        if (null != text) {
            JSONObject json = null;
            try {
                json = new JSONObject(text);
                setCode(json.optInt("code"));
                setResult(json.optInt("result"));
                setErrMessage(json.optString("error"));
                // not success
                if (getCode() != 0 ) {
                    // A missing code key reads as 0 and passes. Any other value logs the raw body
                    // and returns null, with code and message still recorded.
                    MLog.e("JsonParser", text);
                    return null;
                }
                if (TextUtils.isEmpty(json.optString("data"))){
                return null;
            }
                text = json.optString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mGson.fromJson(text, mDataType);
    }
}
