package net.cynefen.ares.mail.core;

/**
 * 获取数据的回调
 *
 */
public interface MailActionCallback<T> {

    /**
     * 回调成功
     *
     * @param result 结果对象
     */
    void onSuccess(T result);

    /**
     * 回调失败
     *
     * @param errorCode 错误码
     * @param errorMsg  错误描述
     */
    void onFailure(String errorCode, String errorMsg);

}
