/*
 * Callback for loading same-domain contacts, delivering wrapped contact records on success or one
 * exception on failure.
 */
package com.net.eyou.contactdata.business.callback;

import com.net.eyou.contactdata.model.ContactInfoWrapper;

import java.util.List;

/**
 * Describe:加载同域联系人回调
 */
public interface LoadSameDomainContactCallback {

    void loadSameDomainContactSuccess(List<ContactInfoWrapper> contacts);

    void loadSameDomainContactFail(Exception e);
}
