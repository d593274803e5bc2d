package net.cynefen.ares.mail.model;

/**
 * A display name paired with an email address.
 */
public interface MailAddress {
    /**
     * 获取地址的名字
     * @return 返回字符串类型
     */
    String getName();

    /**
     * 获取地址
     * @return 返回字符串类型
     */
    String getAddress();
}
