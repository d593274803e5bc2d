/*
 * Immutable: the three values are fixed by the constructor and only read afterwards. The icon is
 * an int resource id, while id is a String kept separately from it.
 */
package net.cynefen.ares.chat.model;

/**
 * One item of the chat screen's extend menu: its id, icon resource and name.
 */
public class ChatViewExpandBean {
    private final String id;
    private final int icon;
    private final String funcName;

    public ChatViewExpandBean(String id, int icon, String funcName) {
        this.id = id;
        this.icon = icon;
        this.funcName = funcName;
    }

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getFuncName() {
        return funcName;
    }
}
