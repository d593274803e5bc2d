package com.net.eyou.contactdata.business.callback;

/**
 * Receives the outcome of deleting one contact, keyed by its email; the failure method also gets
 * the exception.
 */
public interface DeleteContactCallback {

    /**
     * 删除成功
     *
     * @param email
     */
    void deleteSuccess(String email);

    /**
     * 删除失败
     *
     * @param email
     * @param e
     */
    void deleteFail(String email, Exception e);

}
