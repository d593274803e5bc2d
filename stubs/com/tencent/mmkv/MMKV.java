/*
 * Stand-in for com.tencent.mmkv.MMKV, whose real library ships only Android native code and
 * cannot load under Robolectric. This is not the real MMKV: each store is a java.util.Properties
 * file under the root directory returned by initialize(Context), rewritten on every change so
 * values survive new instances and restarts. Only the members this app calls are present.
 *
 * The crypt key given to defaultMMKV is taken and not used: values are stored in plain text.
 * The process mode is taken and not used either.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class MMKV {

    public static final int MULTI_PROCESS_MODE = 2;

    private static final String DEFAULT_MMAP_ID = "mmkv.default";
    private static final String FILE_SUFFIX = ".properties";

    private static String sRootDir;
    private static MMKV sDefaultInstance;

    private final File mFile;
    private final Properties mValues = new Properties();

    private MMKV(File file) {
        mFile = file;
        load();
    }

    /**
     * Sets up the root directory, {@code <filesDir>/mmkv}, and returns its path.
     */
    public static synchronized String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IllegalStateException("Cannot create MMKV root directory " + root);
        }
        sRootDir = root.getAbsolutePath();
        return sRootDir;
    }

    /**
     * Returns the default store. Every call made under the same root directory gets the same
     * instance. The mode and the crypt key are not used.
     */
    public static synchronized MMKV defaultMMKV(int mode, String cryptKey) {
        if (sRootDir == null) {
            throw new IllegalStateException("MMKV.initialize(Context) has not been called");
        }
        File file = new File(sRootDir, DEFAULT_MMAP_ID + FILE_SUFFIX);
        if (sDefaultInstance == null || !sDefaultInstance.mFile.equals(file)) {
            sDefaultInstance = new MMKV(file);
        }
        return sDefaultInstance;
    }

    /**
     * Stores a string. A null value removes the key.
     */
    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.setProperty(key, value);
        }
        return save();
    }

    public synchronized boolean encode(String key, boolean value) {
        mValues.setProperty(key, Boolean.toString(value));
        return save();
    }

    public synchronized boolean encode(String key, int value) {
        mValues.setProperty(key, Integer.toString(value));
        return save();
    }

    public synchronized boolean encode(String key, long value) {
        mValues.setProperty(key, Long.toString(value));
        return save();
    }

    /**
     * Returns the stored string, or null when the key is missing.
     */
    public synchronized String decodeString(String key) {
        return mValues.getProperty(key);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return mValues.getProperty(key, defaultValue);
    }

    /**
     * Returns the stored boolean, or the default when the key is missing or not "true"/"false".
     */
    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        String value = mValues.getProperty(key);
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Returns the stored int, or the default when the key is missing or not an int.
     */
    public synchronized int decodeInt(String key, int defaultValue) {
        String value = mValues.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the stored long, or the default when the key is missing or not a long.
     */
    public synchronized long decodeLong(String key, long defaultValue) {
        String value = mValues.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Removes the key and writes the file at once. Returns this store so that callers can chain
     * commit().
     */
    public synchronized MMKV remove(String key) {
        mValues.remove(key);
        save();
        return this;
    }

    /**
     * Writes the file. Changes are already written when made, so this only writes them again.
     */
    public synchronized boolean commit() {
        return save();
    }

    /**
     * Removes every key and writes the now empty file.
     */
    public synchronized void clearAll() {
        mValues.clear();
        save();
    }

    /**
     * Drops the values held in memory and reads them back from the file.
     */
    public synchronized void clearMemoryCache() {
        load();
    }

    /**
     * Writes the file. Changes are already written when made, so this only writes them again.
     */
    public synchronized void sync() {
        save();
    }

    private void load() {
        mValues.clear();
        if (!mFile.isFile()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(mFile);
            mValues.load(in);
        } catch (IOException e) {
            // Here a file that cannot be read ends in an exception, while the real MMKV handles a
            // damaged file through its error handler and by default discards the data.
            throw new IllegalStateException("Cannot read " + mFile, e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes all values to a temporary file, then renames it over the store file so a failed
     * write never leaves a half-written store.
     */
    private boolean save() {
        File dir = mFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File tmp = new File(mFile.getPath() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            mValues.store(out, null);
            out.close();
            out = null;
            return tmp.renameTo(mFile);
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing more to do
        }
    }
}
