/*
 * Declares the contact-selection operations: reading the selected contacts and their mail
 * addresses, and selecting, unselecting or toggling contacts by id, singly or as a list, with
 * optional overloads that also pass a uid.
 */
package com.net.eyou.contactdata.ui.interfaces;

import com.net.eyou.contactdata.model.ContactInfoWrapper;

import java.util.List;
import java.util.Set;

public interface ContactSelector {
    List<ContactInfoWrapper> getSelectedContacts();

    void selectedContact(String id);

    void selectedContact(String id, String uid);

    void unselectContact(String id);

    void toggleSelect(String id);

    void toggleSelect(String id, String uid);

    void selectedContacts(List<String> ids);

    void selectedContacts(List<String> ids, String uid);

    void unselectContacts(List<String> ids);

    Set<String> getSelectedMail();
}
