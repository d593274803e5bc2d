/*
 * One-method callback, called once a group's member contacts have been fetched, with them as a
 * list.
 */
package net.cynefen.ares.framework.contact.callback;

import java.util.List;

import net.cynefen.ares.framework.contact.BaseContact;

/**
 * Result of loading the contacts of a group's members.
 */
public interface LoadMemberContactCallback {
    void loadMemberContactCallback(List<BaseContact> contacts);
}
