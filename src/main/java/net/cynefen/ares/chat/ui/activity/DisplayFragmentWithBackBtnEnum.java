/*
 * Each constant holds an integer that travels in the activity's intent, two string resource ids
 * and a fragment class. The activity reads these to fill its toolbar and to instantiate the page,
 * and getPageByValue turns the integer back into its constant.
 */
package net.cynefen.ares.chat.ui.activity;

import net.cynefen.ares.chat.R;
import net.cynefen.ares.framework.ui.fragment.FilePickerFragment;

/**
 * The pages that DispalyFragmentWithBackBtnActivity shows: each ties a numeric page value to a
 * title string, a right-hand button label (-1 for none) and the fragment class of the page.
 */
public enum DisplayFragmentWithBackBtnEnum {

    /**
     * The map of a location message. The app holds no map page: nothing opens this one, as no
     * screen asks for the location permission that leads to it.
     */
    BAIDU_MAP(0, R.string.msg_location, -1, null),
    /**
     * The right button starts with label_no_choose; the file picker can relabel and enable it at
     * run time.
     */
    FILE_PICKER(1, R.string.setting_manager_file, R.string.label_no_choose, FilePickerFragment.class);

    /**
     * The intent value; it must be unique, as getPageByValue returns the first constant that
     * matches.
     */
    private final int value;
    private final int title;
    /**
     * -1 means no right button; any other value is a string resource id.
     */
    private final int rightSubmitBtnText;
    /**
     * Instantiated by the activity through its no-argument constructor and cast to BaseFragment.
     */
    private final Class<?> clz;

    DisplayFragmentWithBackBtnEnum(int value, int title, int rightSubmitBtnText, Class<?> clz) {
        this.value = value;
        this.title = title;
        this.rightSubmitBtnText = rightSubmitBtnText;
        this.clz = clz;
    }

    public int getValue() {
        return value;
    }

    public int getTitle() {
        return title;
    }

    public int getRightSubmitBtnText() {
        return rightSubmitBtnText;
    }

    public Class<?> getClz() {
        return clz;
    }

    /**
     * The page with the value, or null when none has it.
     */
    public static DisplayFragmentWithBackBtnEnum getPageByValue(int value) {
        // Scans in declaration order; for example, value 1 returns FILE_PICKER.
        for (DisplayFragmentWithBackBtnEnum page : values()) {
            if (page.getValue() == value) {
                return page;
            }
        }
        return null;
    }
}
