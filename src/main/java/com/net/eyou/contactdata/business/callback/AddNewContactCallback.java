package com.net.eyou.contactdata.business.callback;

/**
 * Receives the outcome of adding one contact; each method gets the email of the contact it is
 * about.
 */
public interface AddNewContactCallback {

    /**
     * 联系人已经存在
     *
     * @param email
     */
    void contactExist(String email);

    /**
     * 添加成功
     *
     * @param email
     */
    void addNewContactSuccess(String email);

    /**
     * 添加失败
     *
     * @param email
     */
    void addNewContactFail(String email);
}
