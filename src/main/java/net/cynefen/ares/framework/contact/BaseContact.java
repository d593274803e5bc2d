/*
 * Read-mostly view of a contact: address, display name, position and two avatar URLs, plus a
 * sender-name setter.
 */
package net.cynefen.ares.framework.contact;

/**
 * 用于连接通讯录模块的Web端Contact对象，目的在于上层业务逻辑不需要关注底层通讯录模块如何去做的细节
 * 主要用于获取邮件联系人相关信息
 */

public interface BaseContact {
    String getEmail();

    String getDisplayName();

    /**
     * 发件人的姓名
     *
     * @param mailName
     */
    void setMailName(String mailName);

    String getPosition();

    String getAvatarUrl();

    String getAvatarUrl_S();
}
