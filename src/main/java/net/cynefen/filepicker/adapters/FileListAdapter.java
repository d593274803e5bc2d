/*
 * Adds tap-to-choose to the library list adapter while sharing its row list and the static
 * MarkedItemList. The FilePickerParam is converted once for the library and kept for its
 * selection_mode.
 */
package net.cynefen.filepicker.adapters;

import android.content.Context;

import com.github.angads25.filepicker.model.DialogConfigs;

import java.util.ArrayList;

import net.cynefen.filepicker.model.FileListItem;
import net.cynefen.filepicker.model.FilePickerParam;
import net.cynefen.filepicker.model.MarkedItemList;

/**
 * List adapter of the file picker. Rows (icon, name, date and a checkbox that marks the entry in
 * {@link MarkedItemList}) are drawn by the filepicker library's adapter; this adds choosing a file
 * by tapping its row.
 */
public class FileListAdapter extends com.github.angads25.filepicker.controller.adapters.FileListAdapter {

    /**
     * Read in chooseFile to tell single from multiple selection.
     */
    private final FilePickerParam properties;

    /**
     * @param listItem the list shown; it is kept, so later changes to its contents show after
     *                 notifyDataSetChanged
     */
    @SuppressWarnings("unchecked")
    public FileListAdapter(ArrayList<FileListItem> listItem, Context context, FilePickerParam properties) {
        // The library adapter only reads the list, so it gets this same instance.
        super((ArrayList<com.github.angads25.filepicker.model.FileListItem>) (ArrayList<?>) listItem, context,
                properties.toDialogProperties());
        // Only the converted properties reach the library, so later changes to this object's int
        // fields do not reach it.
        this.properties = properties;
    }

    /**
     * Toggles the selection of a tapped entry, as a click on its checkbox does: in single mode the
     * new entry replaces the earlier choice.
     */
    public void chooseFile(FileListItem item) {
        // The check is by path, so a fresh item for an already chosen location counts as marked
        // and is unselected.
        if (MarkedItemList.hasItem(item.getLocation())) {
            item.setMarked(false);
            MarkedItemList.removeSelectedItem(item.getLocation());
        } else {
            item.setMarked(true);
            // Any mode other than MULTI_MODE, 0 included, takes the single-choice branch.
            if (properties.selection_mode == DialogConfigs.MULTI_MODE) {
                MarkedItemList.addSelectedItem(item);
            } else {
                MarkedItemList.addSingleFile(item);
            }
        }
        // Redraws the rows after the selection changes.
        notifyDataSetChanged();
    }
}
