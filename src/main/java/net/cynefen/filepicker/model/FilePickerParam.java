/*
 * Picker settings that travel in a Bundle. The fields the library knows are converted by
 * toDialogProperties; action_Mode is read only by this package's callers.
 */
package net.cynefen.filepicker.model;

import com.github.angads25.filepicker.model.DialogProperties;

import java.io.File;
import java.io.Serializable;

/**
 * Configuration of the file picker, passed to FilePickerFragment as a Serializable argument.
 */
public class FilePickerParam implements Serializable {

    /**
     * A fixed id keeps the serialized form readable when fields are added.
     */
    private static final long serialVersionUID = 1L;

    /** 0: a single entry can be chosen, 1: several entries. */
    public int selection_mode = 0;
    /** 0: files only, 1: directories only, 2: files and directories. */
    public int selection_type = 0;
    /** 0: the chosen paths go back to the caller, 1: file management (the chosen entries are deleted). */
    public int action_Mode = 0;
    /** Directory the picker starts in and never goes above. */
    public File root = new File("/sdcard");
    /** File name endings to show, e.g. ".pdf"; null shows every file. */
    public String[] extensions = null;

    /**
     * The same settings as the filepicker library's properties, for the library filter and adapter.
     */
    public DialogProperties toDialogProperties() {
        // Each call makes a new object: the ints are copied, while root and extensions are shared
        // by reference.
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = selection_mode;
        properties.selection_type = selection_type;
        properties.root = root;
        properties.extensions = extensions;
        return properties;
    }
}
