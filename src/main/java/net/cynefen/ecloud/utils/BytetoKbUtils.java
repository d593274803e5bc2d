/*
 * Formats a byte count with the largest unit of 1024 that fits, keeping two decimals above bytes.
 */
package net.cynefen.ecloud.utils;

import java.text.DecimalFormat;

/**
 * File sizes as the disk lists show them.
 */
public class BytetoKbUtils {

    /** e.g. 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB". */
    public static String getNetFileSizeDescription(long size) {
        // The branches only reach this format with a value of at least 1, so the ".00" part always
        // has a leading digit.
        DecimalFormat format = new DecimalFormat("###.00");
        if (size >= 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
        } else if (size >= 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        } else if (size >= 1024) {
            return format.format(size / 1024.0) + "KB";
        }
        // Below 1024 the count is printed unchanged and without decimals, so 0 gives "0B".
        return size + "B";
    }
}
