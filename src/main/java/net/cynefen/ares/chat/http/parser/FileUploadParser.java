/*
 * Parses an upload response by recording its top-level "result" integer and then deserializing the
 * whole body, not a nested member, into the type given at construction.
 */
package net.cynefen.ares.chat.http.parser;

import java.io.IOException;
import java.lang.reflect.Type;

import net.cynefen.ares.chat.http.base.OkJsonParser;
import net.cynefen.ares.framework.log.MLog;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadParser<T> extends OkJsonParser<T> {
    private Type mDataType;

    public FileUploadParser(Type type) {
        this.mDataType = type;
    }

    @Override
    public T parse(Response response) throws IOException {
        String text = response.body().string();
        MLog.d("qxian", ">>>"+text.toString());
        if (null != text) {
            JSONObject json = null;
            try {
                json = new JSONObject(text);
                // If the body is not a JSON object, result is left as it was and Gson still
                // receives the full text.
                setResult(json.optInt("result"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mGson.fromJson(text, mDataType);
    }
}
