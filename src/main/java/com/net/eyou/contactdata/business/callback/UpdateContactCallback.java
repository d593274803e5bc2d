/*
 * Callback that reports the outcome of updating a contact, passing the new contact data in both
 * cases.
 */
package com.net.eyou.contactdata.business.callback;

import com.net.eyou.contactdata.model.ContactInfoWrapper;

/**
 * Describe:更新联系人信息的回调
 */
public interface UpdateContactCallback {

    void updateContactSuccess(ContactInfoWrapper newContact);

    void updateContactFail(ContactInfoWrapper newContact, Exception e);
}
