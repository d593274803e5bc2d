/*
 * Plain serializable value holder with a no-argument constructor and a getter and setter per
 * field. Every field is a String that stays null until set, and the setters store values as given,
 * without trimming or format checks on email or phone. No serialVersionUID is declared, so the
 * serialization runtime derives one from the class shape, and adding or removing fields changes
 * it.
 */
package net.cynefen.ares.chat.model;

import java.io.Serializable;

/**
 * A contact card sent in a chat: name, department, position, avatar, email and phone.
 */
public class ChatCardMsg implements Serializable {
    private String name;
    private String department;
    private String position;
    private String avatar;
    private String email;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
