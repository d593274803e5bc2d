package net.cynefen.ares.framework.util;

import android.util.Base64;

/**
 * Base64 decoding of stored text.
 */
public class Base64Utils {

    /**
     * The bytes of standard Base64 text (line breaks allowed). Throws IllegalArgumentException for
     * text that is not Base64.
     */
    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
