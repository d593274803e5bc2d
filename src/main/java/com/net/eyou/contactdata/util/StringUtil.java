/*
 * Three static pass-throughs to the framework's StringUtils that add no checks of their own, so
 * behaviour on null or odd input is exactly that class's.
 */
package com.net.eyou.contactdata.util;

import net.cynefen.ares.framework.util.StringUtils;

/**
 * The contacts module's string helpers; they hand on to the framework's StringUtils so both parts
 * of the app judge addresses the same way.
 */
public class StringUtil {

    /**
     * Whether the text is an address a mail server accepts (see StringUtils.isValidEmailAddress).
     */
    public static boolean isValidEmailAddress(String email) {
        return StringUtils.isValidEmailAddress(email);
    }

    /**
     * The part before the last "@"; text without "@" comes back whole, null gives null.
     */
    public static String getEmailPrefix(String email) {
        return StringUtils.getEmailPrefix(email);
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence str) {
        return StringUtils.isEmpty(str);
    }
}
