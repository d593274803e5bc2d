/*
 * Passes the permission check to the library and builds the picker's sorted entry list from a
 * directory listing.
 */
package net.cynefen.filepicker.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.cynefen.filepicker.model.FileListItem;

/**
 * Storage permission check and directory listing for the file picker.
 */
public class Utility {

    /**
     * @return true if the app may read external storage (always on Android before 6.0)
     */
    public static boolean checkStorageAccessPermissions(Context context) {
        return com.github.angads25.filepicker.utils.Utility.checkStorageAccessPermissions(context);
    }

    /**
     * Appends the readable entries of a directory that pass the filter to the given list, sorted
     * with directories first and then by name. Entries already in the list (such as the "..."
     * parent entry) stay in front. An unreadable directory adds nothing.
     *
     * @return the same list instance that was passed in
     */
    public static ArrayList<FileListItem> prepareFileListEntries(ArrayList<FileListItem> internalList, File inter,
                                                                ExtensionFilter filter) {
        // listFiles gives null for a non-directory or an I/O error, which leaves the list as it
        // was.
        File[] files = inter.listFiles(filter);
        if (files == null) {
            return internalList;
        }
        // Entries before this index stay in place: with only "..." present, start is 1 and sorting
        // begins after it.
        int start = internalList.size();
        for (File file : files) {
            // Entries the filter accepts but the app cannot read are left out.
            if (file.canRead()) {
                FileListItem item = new FileListItem();
                item.setFilename(file.getName());
                item.setDirectory(file.isDirectory());
                item.setLocation(file.getAbsolutePath());
                item.setTime(file.lastModified());
                // Directories get size 0, so only files carry a byte count.
                item.setSize(file.isDirectory() ? 0 : file.length());
                internalList.add(item);
            }
        }
        // Sorting the subList reorders the backing list in place and only among the new entries.
        Collections.sort(internalList.subList(start, internalList.size()));
        return internalList;
    }
}
