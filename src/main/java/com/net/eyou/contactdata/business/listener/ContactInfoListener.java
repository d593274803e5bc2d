/*
 * Listener for address book changes, covering either a full reload or a single contact added,
 * updated or deleted by email.
 */
package com.net.eyou.contactdata.business.listener;

/**
 * Describe: 通讯录变化监听
 */
public interface ContactInfoListener {

    /**
     * The kind of change that onContactInfoChanged reports for one email address.
     */
    enum ContactInfoChangeMode {
        ADD, UPDATE, DELETE;
    }

    /**
     * 需要重新加载联系人信息
     */
    void onNeedReloadContactsInfo();

    /**
     * 联系人新增、修改或删除
     *
     * @param changeMode
     */
    void onContactInfoChanged(String email, ContactInfoChangeMode changeMode);
}
