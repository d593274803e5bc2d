/*
 * Callback for loading personal contacts, delivering wrapped contact records on success or one
 * exception on failure.
 */
package com.net.eyou.contactdata.business.callback;

import com.net.eyou.contactdata.model.ContactInfoWrapper;

import java.util.List;

/**
 * Describe:加载个人联系人回调
 */
public interface LoadPersonalContactCallback {

    void loadPersonalContactSuccess(List<ContactInfoWrapper> contacts);

    void loadPersonalContactFail(Exception e);
}
