/*
 * Formats a byte count as a string with one decimal place and a localized unit suffix, and plain
 * bytes at or below 1024.
 */
package net.cynefen.ares.mail.util;

import android.content.Context;

import net.cynefen.ares.mail.R;

/**
 * 文件大小格式化
 */
public class SizeFormatter {

    public static String formatSize(Context context, long size) {
        // Integer division truncates to tenths before the float divide: 1536 gives 1536 / 102 =
        // 15, shown as 1.5 kilobytes; 2500000 gives 24, shown as 2.4 megabytes.
        if (size > 1024000000) {
            return "" + size / 102400000 / 10.0F + context.getString(R.string.mc_abbrev_gigabytes);
        } else if (size > 1024000) {
            return "" + size / 102400 / 10.0F + context.getString(R.string.mc_abbrev_megabytes);
        } else if (size > 1024) {
            return "" + size / 102 / 10.0F + context.getString(R.string.mc_abbrev_kilobytes);
        } else {
            return "" + size + context.getString(R.string.mc_abbrev_bytes);
        }
    }

}
