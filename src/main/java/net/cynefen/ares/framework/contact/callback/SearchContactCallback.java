/*
 * One-method callback that delivers the contacts matched by a search.
 */
package net.cynefen.ares.framework.contact.callback;

import java.util.List;

import net.cynefen.ares.framework.contact.BaseContact;

/**
 * Result of a contact search.
 */
public interface SearchContactCallback {
    void searchContactCallback(List<BaseContact> contacts);
}
