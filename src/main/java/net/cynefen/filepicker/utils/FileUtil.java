/*
 * Deletes a path and reports whether it is gone.
 */
package net.cynefen.filepicker.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * File operations of the file picker.
 */
public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true if the path no longer exists
     */
    public static boolean deleteFileOrFolder(String path) {
        File file = new File(path);
        FileUtils.deleteQuietly(file);
        // The result is checked afterwards, so a partly failed folder delete gives false and a
        // path that never existed gives true.
        return !file.exists();
    }
}
