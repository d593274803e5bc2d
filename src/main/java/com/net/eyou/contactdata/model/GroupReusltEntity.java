/*
 * Carries one page of the department tree: the parent's id and its child departments as Gson reads
 * them.
 */
package com.net.eyou.contactdata.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ?q=group answer: the child departments ("group") of the department "pid".
 */
public class GroupReusltEntity extends ReusltEntity {

    private String pid;
    private List<GroupEntity> group;

    /**
     * The parent department id as the server sent it (numeric text).
     */
    public String getPid() {
        return pid;
    }

    /**
     * Never null: an answer without "group" has no departments.
     */
    public List<GroupEntity> getGroup() {
        // The list made here is stored, so items a caller adds to it stay in the answer and later
        // calls return the same list.
        if (group == null) {
            group = new ArrayList<>();
        }
        return group;
    }

    /**
     * How many departments this page holds.
     */
    public int getChildCount() {
        return getGroup().size();
    }
}
