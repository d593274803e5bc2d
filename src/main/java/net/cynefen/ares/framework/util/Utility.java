package net.cynefen.ares.framework.util;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Small helpers for cursors, joined lists and form fields.
 */
public class Utility {

    /**
     * Closes the cursor if it is open; null is ignored.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Joins the parts' string values with the separator, e.g. {"a", "b"} and ',' give "a,b". Null
     * parts become empty strings; a null array gives null.
     */
    public static String combine(Object[] parts, char separator) {
        return org.apache.commons.lang3.StringUtils.join(parts, separator);
    }

    /**
     * Whether the field holds text other than white space.
     */
    public static boolean requiredFieldValid(TextView view) {
        return view.getText() != null && !TextUtils.isEmpty(view.getText().toString().trim());
    }
}
