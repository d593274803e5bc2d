/*
 * Shared zero-length String and byte arrays, reusable anywhere since they have no elements to
 * change.
 */
package net.cynefen.ares.framework.util;

public class ArrayUtil {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
}
