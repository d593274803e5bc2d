/*
 * Serializable holder of seven independent String fields, each null until its setter runs. Setters
 * store values as given, and nothing here checks that the fields agree with one another or that
 * any is present. No serialVersionUID is declared, so changing the field set changes the derived
 * serialization id.
 */
package net.cynefen.ares.chat.model;

import java.io.Serializable;

/**
 * A mail shared in a chat: title, sender email and name, mail id, uid, folder path and summary.
 */
public class ChatMailMsg implements Serializable {
    private String title;
    private String email;
    private String name;
    /**
     * mid, uid and path are kept as opaque strings, with no parsing or validation here.
     */
    private String mid;
    private String uid;
    private String path;
    private String desc;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
