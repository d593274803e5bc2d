/*
 * Builds the library's extension filter from a FilePickerParam.
 */
package net.cynefen.filepicker.utils;

import net.cynefen.filepicker.model.FilePickerParam;

/**
 * Accepts readable directories and, unless only directories are chosen, the files whose name ends
 * with one of the configured extensions (all files when there are none). The filtering is the
 * filepicker library's.
 */
public class ExtensionFilter extends com.github.angads25.filepicker.utils.ExtensionFilter {

    public ExtensionFilter(FilePickerParam properties) {
        // The settings are copied at construction, so later changes to the param's int fields do
        // not reach this filter.
        super(properties.toDialogProperties());
    }
}
