/*
 * Base JSON parser that reads the whole response body as text and maps it with Gson onto mType, a
 * field inherited from the parent parser.
 */
package net.cynefen.ares.chat.http.base;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Modifier;

import okhttp3.Response;

public abstract class OkJsonParser<T> extends OkBaseJsonParser<T> {

    protected Gson mGson;

    public OkJsonParser() {
        // On API level 23 (M) and above, Gson also skips final fields. On older releases the
        // default Gson is used, which already skips transient and static fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
        } else {
            mGson = new Gson();
        }
    }


    @Override
    public T parse(Response response) throws IOException {
        String text = response.body().string();
        return mGson.fromJson(text, mType);
    }
}
