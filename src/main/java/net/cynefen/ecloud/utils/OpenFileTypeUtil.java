/*
 * Deletes paths or opens files for viewing, each with a single library call.
 */
package net.cynefen.ecloud.utils;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * Opens and deletes the disk's downloaded files.
 */
public class OpenFileTypeUtil {

    /** Deletes the file, or the folder with all it holds; false when nothing was deleted. */
    public static boolean delete(String path, Context context) {
        // deleteQuietly removes folders recursively and reports failure as false instead of
        // throwing.
        return FileUtils.deleteQuietly(new File(path));
    }

    /** Opens the file in an app that views its type. */
    public static void openAssignFolder(String path, Context context) {
        // The extension is passed without its dot: "report.pdf" gives "pdf", and a name without
        // one gives "".
        net.cynefen.chat.keyboard.util.FileUtils.openFile(context, new File(path), FilenameUtils.getExtension(path));
    }
}
