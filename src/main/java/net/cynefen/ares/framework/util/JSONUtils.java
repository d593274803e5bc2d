/*
 * Turns the top-level members of a JSON object into a map of strings with org.json, logging and
 * returning whatever was collected when the text is not an object.
 */
package net.cynefen.ares.framework.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flat reading of JSON objects.
 */
public class JSONUtils {

    private static final String TAG = JSONUtils.class.getSimpleName();

    /**
     * The top-level members of a JSON object as strings, in document order. Nested objects and
     * arrays come back as their JSON text, so they can be parsed again; JSON null becomes null.
     * Null, empty or malformed text gives an empty map.
     */
    public static Map<String, String> parseKeyAndValueToMap(String json) {
        // A LinkedHashMap keeps keys in the order the iterator gives them; callers get a mutable
        // map even when parsing fails.
        Map<String, String> map = new LinkedHashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                // Numbers and booleans become their toString forms, e.g. 1.5 gives "1.5" and true
                // gives "true".
                map.put(key, value == JSONObject.NULL ? null : value.toString());
            }
        } catch (JSONException e) {
            // The JSONObject constructor throws before any key is added, so malformed text leaves
            // the map empty.
            Log.w(TAG, "not a JSON object: " + json, e);
        }
        return map;
    }
}
