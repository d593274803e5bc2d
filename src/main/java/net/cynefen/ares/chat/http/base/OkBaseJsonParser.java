/*
 * Captures the generic type argument once, at construction, for later deserialization.
 */
package net.cynefen.ares.chat.http.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A parser whose result type T is read from the subclass's declaration, for Gson.
 */
public abstract class OkBaseJsonParser<T> extends OkBaseParser<T> {

    protected Type mType;

    public OkBaseJsonParser() {
        // Reads T from the direct superclass only, so P extends OkBaseJsonParser<User> gives User.
        // A raw subclass, or a subclass of P, falls back to Object.
        Type superclass = getClass().getGenericSuperclass();
        mType = superclass instanceof ParameterizedType
                ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
    }
}
