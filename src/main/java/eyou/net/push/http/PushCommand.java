/*
 * Names the push server operations; PushHttpUrlUtil maps each one to the path segment of its
 * request URL.
 */
package eyou.net.push.http;

public enum PushCommand {

    PUSH_ADD,

    PUSH_DEL,

    PUSH_STATE,

    /**
     * 设置单个邮局推送配置
     */
    PUSH_CONF_SET,

    /**
     * 多个邮局推送设置
     */
    PUSH_CONF_MUTP_SET,

    /**
     * 获取推送配置
     */
    PUSH_CONF_GET,

    /**
     * 取消推送
     */
    PUSH_OLD_CANCEL
}
