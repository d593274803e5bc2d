/*
 * Parses a raw resource into a Gson JsonObject and lets system properties replace its top-level
 * values, opening, parsing, overriding and closing the stream in one call.
 */
package net.cynefen;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Reads a raw resource that holds one JSON object, such as raw/email_default_config. A value may
 * be set for this machine by the system property "net.cynefen." plus its key, which then stands
 * in the file's place.
 */
public class RawJsonUtils {

    public static final String PROPERTY_PREFIX = "net.cynefen.";

    public static JsonObject get(Context context, int rawResId) {
        Reader reader = null;
        try {
            reader = new InputStreamReader(context.getResources().openRawResource(rawResId), "UTF-8");
            JsonObject json = new Gson().fromJson(reader, JsonObject.class);
            // The key set is copied first because addProperty writes into the object being walked.
            // Only keys already in the file can be replaced, and a replacement is always a string,
            // e.g. "port": 993 becomes "port": "993" when the property net.cynefen.port is set.
            for (String key : new ArrayList<>(json.keySet())) {
                String setting = System.getProperty(PROPERTY_PREFIX + key);
                if (setting != null) {
                    json.addProperty(key, setting);
                }
            }
            return json;
        } catch (IOException e) {
            // An unreadable resource surfaces as an unchecked IllegalStateException carrying the
            // resource id, so callers get no checked exception.
            throw new IllegalStateException("cannot read raw resource " + rawResId, e);
        } finally {
            // closeQuietly accepts the null reader left when openRawResource or the reader's
            // constructor threw.
            IOUtils.closeQuietly(reader);
        }
    }
}
