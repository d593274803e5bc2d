/*
 * Parses server JSON with one shared Gson instance: convertObj for a plain class and convertList
 * for a generic type such as a list.
 */
package com.net.eyou.contactdata.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Turns the JSON text of server answers into model objects. Malformed JSON throws Gson's
 * JsonSyntaxException; the callers parse inside their network callbacks, which report it.
 */
public class GsonUtils {

    /**
     * Gson instances can be shared across threads, so one instance serves every call.
     */
    private static final Gson GSON = new Gson();

    /**
     * One object of the given class; null for null or empty text.
     */
    public static <T> T convertObj(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /**
     * A generic value, usually a list, of the type the token names, e.g.
     * {@code convertList(json, new TypeToken<List<StructEvent>>() {})}; null for null or empty
     * text.
     */
    public static <T> T convertList(String json, TypeToken<T> typeToken) {
        // A TypeToken keeps the element type that a Class object would lose to erasure, e.g.
        // List<StructEvent> rather than a raw List.
        return GSON.fromJson(json, typeToken.getType());
    }
}
