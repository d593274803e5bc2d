package net.cynefen.filepicker;

/**
 * Called by {@link net.cynefen.filepicker.adapters.FileListAdapter} whenever a row's checkbox is
 * clicked. It is the filepicker library's listener under this package's name, so the library
 * adapter calls it directly.
 */
public interface NotifyItemChecked extends com.github.angads25.filepicker.controller.NotifyItemChecked {
}
