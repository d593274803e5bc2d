/*
 * Extends the library's list item with a byte size, which FileUtil's listing fills in.
 */
package net.cynefen.filepicker.model;

/**
 * One row of the file list: the filepicker library's item (name, location, directory flag,
 * modification time, mark; directories sort first) plus the file's size in bytes.
 */
public class FileListItem extends com.github.angads25.filepicker.model.FileListItem {

    /**
     * Stays 0 unless set; the listing also sets 0 for directories.
     */
    private long size;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
