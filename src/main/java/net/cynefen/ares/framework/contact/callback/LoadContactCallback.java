/*
 * Callers of a single-contact load get the outcome in loadContact and must handle a null contact
 * there.
 */
package net.cynefen.ares.framework.contact.callback;

import net.cynefen.ares.framework.contact.BaseContact;

/**
 * Result of loading one contact; the contact is null when it can't be loaded.
 */
public interface LoadContactCallback {
    void loadContact(BaseContact contact);
}
