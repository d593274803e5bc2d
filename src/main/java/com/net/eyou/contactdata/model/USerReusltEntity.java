/*
 * Carries the members of one department as Gson reads them: the department id and a list of
 * UserEntity items.
 */
package com.net.eyou.contactdata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ?q=user answer: the members ("user") of the department "pid".
 */
public class USerReusltEntity extends ReusltEntity {

    private String pid;
    private List<UserEntity> user;

    /**
     * The department id as the server sent it (numeric text).
     */
    public String getPid() {
        return pid;
    }

    /**
     * Never null: an answer without "user" has no members.
     */
    public List<UserEntity> getUser() {
        // The empty list is stored, so later calls return the same list.
        if (user == null) {
            user = new ArrayList<>();
        }
        return user;
    }
}
