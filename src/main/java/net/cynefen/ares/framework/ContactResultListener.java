/*
 * Callback that hands back a list of contacts once they have been obtained.
 */
package net.cynefen.ares.framework;

import java.util.List;

import net.cynefen.ares.framework.contact.BaseContact;

public interface ContactResultListener {
    void getResult(List<BaseContact> contactList);
}
