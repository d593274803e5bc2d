/*
 * Static helpers over java.io.File that rely on commons-io for reading, deleting and measuring,
 * plus formatting of byte counts and the naming and writing of media files. None of them keep
 * state. getFileSize forwards to getFormatSize, and a getFolderSize result can go straight to
 * getFormatSize for display. Read and delete failures are swallowed as null, false or nothing,
 * while saveImageToSD closes its stream and then lets write errors escape as IOException.
 */
package net.cynefen.ares.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Reading, deleting, measuring and naming files.
 */
public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Indexed by how many times getFormatSize divided by 1024; TB is the last step, so larger
     * sizes stay in TB with a bigger number.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The whole file's bytes, or null if it can't be read.
     */
    public static byte[] file2ByteArray(File file) {
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "can't read " + file, e);
            return null;
        }
    }

    /**
     * Deletes the file, or the directory with everything in it. Returns whether it was deleted.
     */
    public static boolean deleteFile(File file) {
        return FileUtils.deleteQuietly(file);
    }

    /**
     * Deletes everything inside the directory at path; with deleteThisPath also the directory
     * itself (or the file, if path names a file). A missing path does nothing.
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, so the loop is skipped rather than failing.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Each child is deleted quietly, so one undeletable entry doesn't stop the
                    // rest; subdirectories go with their contents.
                    FileUtils.deleteQuietly(child);
                }
            }
        }
        if (deleteThisPath) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * The size in bytes of the file, or of all files under the directory; 0 if it doesn't exist.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        return FileUtils.sizeOfDirectory(file);
    }

    /**
     * A byte count for display, with at most two decimals and the largest fitting unit:
     * 512 gives "512B", 1536 gives "1.5KB", 1048576 gives "1MB".
     */
    public static String getFormatSize(double size) {
        if (size <= 0) {
            return "0B";
        }
        int unit = 0;
        // Example: 1536 is divided once to 1.5 with unit 1 (KB); 1048576 is divided twice to 1.0
        // with unit 2 (MB).
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Going through Double.toString avoids the long binary expansion that new
        // BigDecimal(double) gives; stripTrailingZeros turns 1.50 into 1.5, and toPlainString
        // prints 100.00, stripped to 1E+2, as 100.
        BigDecimal value = new BigDecimal(Double.toString(size)).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return value.toPlainString() + SIZE_UNITS[unit];
    }

    /**
     * The file size of a chat attachment for display; see getFormatSize.
     */
    public static String getFileSize(long length) {
        return getFormatSize(length);
    }

    /**
     * The last segment of a path ("b.txt" for "/a/b.txt"); null gives null.
     */
    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }

    /**
     * A new file name for a voice recording: the key, the current time and the AMR suffix of the
     * recorder's output, e.g. "alice@mail.example_1700000000000.amr".
     */
    public static String getVoiceFileName(String fileKey) {
        // Path separators, characters not allowed in file names, and whitespace become
        // underscores, so the key can't add a directory level; a null key gives a name that starts
        // with '_'.
        String key = fileKey == null ? "" : fileKey.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        // Locale.US keeps the millisecond timestamp in ASCII digits whatever the device language.
        return String.format(Locale.US, "%s_%d.amr", key, System.currentTimeMillis());
    }

    /**
     * Writes the bitmap to filePath (PNG for a ".png" name, JPEG otherwise, at the given quality),
     * creating the parent directory, and lets the media scanner know of the new picture. Returns
     * whether the bitmap was written.
     */
    public static boolean saveImageToSD(Context context, String filePath, Bitmap bitmap, int quality)
            throws IOException {
        if (bitmap == null || filePath == null) {
            return false;
        }
        File file = new File(filePath);
        File dir = file.getParentFile();
        // If the directory can't be created, the method returns false instead of letting
        // FileOutputStream throw.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // The extension check ignores case, so ".PNG" also selects PNG, a lossless format for
        // which Bitmap.compress ignores quality.
        Bitmap.CompressFormat format = filePath.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        boolean written;
        // Opening the stream throws IOException to the caller, for example when the path names a
        // directory.
        OutputStream out = new FileOutputStream(file);
        try {
            written = bitmap.compress(format, quality, out);
            out.flush();
        } finally {
            // Closing in finally releases the file even when compress or flush throws.
            out.close();
        }
        if (written && context != null) {
            // The scan makes the new picture visible to gallery apps; the two nulls mean no MIME
            // type is given and no callback is wanted.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{file.getAbsolutePath()}, null, null);
        }
        return written;
    }
}
