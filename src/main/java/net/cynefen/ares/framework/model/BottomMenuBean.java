package net.cynefen.ares.framework.model;

/**
 * One item of the bottom grid menu: an icon and a label.
 */
public class BottomMenuBean {

    private int iconResId;
    private String name;

    public BottomMenuBean(int iconResId, String name) {
        this.iconResId = iconResId;
        this.name = name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }
}
