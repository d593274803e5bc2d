package net.cynefen.ares.account.http;

/**
 * VMail接口指令
 */
public enum Command
{
    /**
     * 获取用户信息
     */
    GET_USER_INFO,

    /**
     * 设置用户信息
     */
    SET_USER_INFO,

    /**
     * 设置用户头像
     */
    SET_USER_AVATAR;
}
