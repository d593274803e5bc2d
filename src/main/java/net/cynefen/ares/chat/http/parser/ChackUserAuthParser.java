/*
 * Parses a user-auth response: it records the top-level "result" integer, then deserializes only
 * the "user" member into the type given at construction.
 */
package net.cynefen.ares.chat.http.parser;

import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import net.cynefen.ares.chat.http.base.OkJsonParser;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChackUserAuthParser<T> extends OkJsonParser<T> {

    private Type mDataType;

    public ChackUserAuthParser(Type type) {
        this.mDataType = type;
    }

    @Override
    public T parse(Response response) throws IOException {
        String text = response.body().string();
        if (null != text) {
            JSONObject json = null;
            try {
                json = new JSONObject(text);
                setResult(json.optInt("result"));
                // An absent or empty "user" member yields null, although result has already been
                // recorded.
                if (TextUtils.isEmpty(json.optString("user"))){
                    return null;
                }
                text = json.optString("user");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mGson.fromJson(text, mDataType);
    }
}
