/*
 * Callback that delivers the important and frequent contact lists together in a single success
 * call, or reports one exception.
 */
package com.net.eyou.contactdata.business.callback;

import com.net.eyou.contactdata.model.ContactInfoWrapper;

import java.util.List;

/**
 * Describe: 加载常用联系人和重要联系人回调
 */
public interface LoadImportantAndFrequentContactCallback {

    void loadImportantAndFrequentContactSuccess(List<ContactInfoWrapper> importantContacts, List<ContactInfoWrapper> frequentContacts);

    void loadImportantAndFrequentContactFail(Exception e);
}
