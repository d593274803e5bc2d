/*
 * Deserializes the whole response body as JSON into the type held in mType, using a Gson instance
 * built once per parser. On Android M and above, Gson skips final, transient and static fields; on
 * older versions, default Gson settings apply.
 */
package eyou.net.push.http.base;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Modifier;

import net.cynefen.ares.chat.http.base.OkBaseJsonParser;

import okhttp3.Response;

public abstract class OkJsonParser<T> extends OkBaseJsonParser<T> {

    protected Gson mGson;

    public OkJsonParser() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        }else{
            mGson = new Gson();
        }
    }

    @Override
    public T parse(Response response) throws IOException {
        // string() reads the entire body into memory and consumes it, so the body cannot be read
        // again afterwards.
        String json = response.body().string();
        return mGson.fromJson(json, mType);
    }
}
