/*
 * Builds the endpoint URLs of a JSON API by joining a base URL, a fixed path ending in the query
 * key q, and a request name chosen from an integer code. The base URL is kept in a shared global
 * and read from the account only while that global is still null, so later calls reuse it.
 * Protocol passes these codes to getRequestUrl when it sends its asynchronous requests.
 */
package com.net.eyou.contactdata.util.network;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.framework.constant.GlobalConstants;

/**
 * 网络请求类
 */

public class HttpUrls {
    /**
     * Goes between the base URL and the request name, so the name becomes the value of q.
     */
    private static final String command = "/plugin/user/jsonapi/?q=";

    // 获取登陆的token
    public static final int GET_AUTH_TOKEN = 0;

    // 获取应用程序的相关信息
    public static final int GET_APP_SETTING = 1;

    // 获取用户个人信息
    public static final int GET_PERSONAL_INFO = 2;

    // 获取用户基本信息
    public static final int GET_USER_NIFO = 3;

    // 获取域名列表
    public static final int GET_DOMAIN_LIST = 4;

    // 获取企业信息列表
    public static final int GET_EIS_LIST = 5;

    // 获取群组信息
    public static final int GET_GROUP_LIST = 6;

    // 获取用户信息列表
    public static final int GET_USER_LIST = 7;

    // 获取联系人信息
    public static final int GET_CONTACT_LIST = 8;

    // 心跳继续延长
    public static final int GET_HEART_BEAT = 9;

    // 搜索相应的群组
    public static final int SEARCH_GROUP_LIST = 10;

    // 搜索用户
    public static final int SEARCH_USER_LIST = 11;

    // 结构树
    public static final int GET_STRUCT_LIST = 12;

    /**
     * Example: GET_HEART_BEAT (9) with base B gives B + "/plugin/user/jsonapi/?q=ping".
     * GET_EIS_LIST and GET_GROUP_LIST both give "group" and differ only in the parameters the
     * caller adds. An unknown code hits default and leaves q empty.
     */
    public static String getRequestUrl(int type, Account account) {
        StringBuilder builder = new StringBuilder(getBaseUrl(account));
        builder.append(command);

        switch (type) {
            case GET_AUTH_TOKEN:
                builder.append("token");
                break;
            case GET_APP_SETTING:
                builder.append("server_map");
                break;
            case GET_PERSONAL_INFO:
                builder.append("me");
                break;
            case GET_USER_NIFO:
                builder.append("get_user");
                break;
            case GET_DOMAIN_LIST:
                builder.append("domain");
                break;
            case GET_EIS_LIST:
                builder.append("group");
                break;
            case GET_GROUP_LIST:
                builder.append("group");
                break;
            case GET_USER_LIST:
                builder.append("user");
                break;
            case GET_CONTACT_LIST:
                builder.append("contacts");
                break;
            case GET_HEART_BEAT:
                builder.append("ping");
                break;
            case SEARCH_GROUP_LIST:
                builder.append("search_group");
                break;
            case SEARCH_USER_LIST:
                builder.append("search_user");
                break;
            case GET_STRUCT_LIST:
                builder.append("struct");
                break;
            default:
                break;
        }

        return builder.toString();
    }

    /**
     * The first account seen fills the global, and after that the account is not read, so every
     * later account gets that same URL. A null server URL stores "", which is not null and so also
     * stays. The account must be non-null while the global is unset.
     */
    public static String getBaseUrl(Account account) {
        if (GlobalConstants.EMAIL_BASE_URL == null) {
            if(account.getmServerUrl() != null)
                GlobalConstants.EMAIL_BASE_URL = account.getmServerUrl();
            else
                GlobalConstants.EMAIL_BASE_URL = "";
        }

        return GlobalConstants.EMAIL_BASE_URL;
    }

}
