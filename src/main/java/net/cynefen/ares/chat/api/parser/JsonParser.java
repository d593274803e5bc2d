/*
 * Wraps a Gson instance to turn JSON text into an object of the Type fixed at construction; parse
 * logs the input, returns null for null input and otherwise hands the text to Gson.
 */
package net.cynefen.ares.chat.api.parser;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.cynefen.ares.framework.log.MLog;

public class JsonParser<T> {
    private Type mDataType;
    protected Gson mGson;

    public JsonParser(Type dataType) {
        mDataType = dataType;
        // From API 23, Gson also skips final fields; older devices get default Gson, which already
        // skips transient and static fields.
        if (Build.VERSION.SDK_INT >= 23) {
            mGson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        } else {
            mGson = new Gson();
        }
    }

    public T parse(String from) {
        MLog.d("StingParseToJson", from );
        if (from == null)
            return null;
        return mGson.fromJson(from, mDataType);
    }
}
