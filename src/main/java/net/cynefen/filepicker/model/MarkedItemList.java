package net.cynefen.filepicker.model;

/**
 * The process-wide selection of the file picker, keyed by path. It is the filepicker library's
 * static list, so the library adapter's checkbox clicks and this package's callers share it
 * (getFileCount, getSelectedPaths, clearSelectionList, addSelectedItem, addSingleFile, ...).
 */
public class MarkedItemList extends com.github.angads25.filepicker.model.MarkedItemList {
}
