/*
 * Callback that returns search results together with the keyword that produced them.
 */
package com.net.eyou.contactdata.business.callback;

import com.net.eyou.contactdata.model.ContactInfoWrapper;

import java.util.List;

public interface SearchContactCallback {

    void searchContactCallback(String keyword, List<ContactInfoWrapper> contacts);

}
