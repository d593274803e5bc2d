/*
 * Maps each numeric request type to a full URL. The two account-level types go to BASE_URL under
 * the JSON API prefix with a query name, and every later type goes to the disk host under /rest/
 * with a resource path and the remote file id. The type constants run 1 to 14, each one more than
 * the last. Both this class and DiscProtocol treat anything above DISK_TOKEN as a disk request, so
 * a new type placed before DISK_TOKEN would be routed wrongly. setBaseUrl has to run before auth
 * URLs are built, while the disk host is looked up lazily from the default account.
 */
package net.cynefen.ecloud.http;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.account.AccountManager;
import net.cynefen.ares.framework.MailChatApplication;
import net.cynefen.ares.framework.constant.GlobalConstants;

public class HttpUrls {

    /**
     * api is put in front of the LOGIN_AUTH and DISK_TOKEN query names, and disk in front of every
     * other resource path.
     */
    private static final String api = "/plugin/user/jsonapi/?q=";
    private static final String disk = "/rest/";
    /**
     * Read through getBaseUrl for LOGIN_AUTH and DISK_TOKEN URLs only; stays null until setBaseUrl
     * is called.
     */
    public static String BASE_URL;

    public static String DISK_URL;

    /**
     * 网盘登陆auth
     */
    public static final int LOGIN_AUTH = 0x1;
    /**
     * 网盘获取Token
     */
    public static final int DISK_TOKEN = LOGIN_AUTH + 1;
    /**
     * 获取文件列表
     */
    public static final int GET_FILELIST = DISK_TOKEN + 1;
    /**
     * 获取网盘可用空间及路径
     */
    public static final int GET_FILEPATH = GET_FILELIST + 1;
    /**
     * 获取网盘文件信息
     */
    public static final int GET_FILEINFO = GET_FILEPATH + 1;
    /**
     * 获取网盘文件下文件信息
     */
    public static final int GET_NOFILENAME = GET_FILEINFO + 1;
    /**
     * 获取网盘文件列表查询文件
     */
    public static final int GET_SELECTFILE = GET_NOFILENAME + 1;
    /**
     * 获取网盘文件下文件列表
     */
    public static final int GET_FOLDERGETFILELIST = GET_SELECTFILE + 1;
    /**
     * 创建文件夹
     */
    public static final int POST_ADDFOLDER = GET_FOLDERGETFILELIST + 1;
    /**
     * 创建上传文件名字
     */
    public static final int POST_UPLOADFILE = POST_ADDFOLDER + 1;
    /**
     * 创建上传文件内容
     */
    public static final int PUT_UPLOADFILECONTENT = POST_UPLOADFILE + 1;
    /**
     * 创建外链
     */
    public static final int POST_ADDSHREA = PUT_UPLOADFILECONTENT + 1;
    /**
     * 下载网盘文件
     */
    public static final int GET_DOWNLOAD = POST_ADDSHREA + 1;
    /**
     * 获取最近外链
     */
    public static final int GET_LAETSHERA = GET_DOWNLOAD + 1;

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static void setBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
    }

    /**
     * Returns the global disk address; DISK_URL set by setDiskUrl is not read here. It is taken
     * once from the default account's "diskapi" server.
     */
    public static String getDiskUrl() {
        // The lookup runs only while the global value is null; if the default account has no
        // diskapi host, null is returned and the next call tries again.
        if (GlobalConstants.DISK_BASE_URL == null) {
            Account account = AccountManager.getInstance(MailChatApplication.getInstance()).getDefaultAccount();
            if (account != null && account.getConfig() != null && account.getConfig().getDiskApi() != null) {
                GlobalConstants.DISK_BASE_URL = account.getConfig().getDiskApi().getHost();
            }
        }
        return GlobalConstants.DISK_BASE_URL;
    }

    public static void setDiskUrl(String diskUrl) {
        DISK_URL = diskUrl;
    }

    public static String getDefaultRequestUrl(int type, String remoteDiskFileId) {
        // Uses the disk host as the server, so types 3 and up get their URLs here.
        return getRequestUrl(type, remoteDiskFileId, getDiskUrl());
    }

    public static String getRequestUrl(int type, String remoteDiskFileId, String diskServer) {

        // diskServer must not be null, since StringBuilder throws NullPointerException on it;
        // DiscProtocol catches and prints that exception.
        StringBuilder sb = new StringBuilder(diskServer);

        String function = "";
        // A type matching no case leaves function empty, so the URL ends in the bare prefix.
        switch (type) {
            case LOGIN_AUTH:
                function = "token";
                break;
            case DISK_TOKEN:
                function = "get_disk_token";
                break;
            case GET_FILELIST:
            case GET_FILEPATH:
            case GET_FILEINFO:
            case GET_NOFILENAME:
                function = "directorys/" + remoteDiskFileId;
                break;
            case GET_SELECTFILE:
                function = "directorys/11" + remoteDiskFileId;
                break;
            case GET_FOLDERGETFILELIST:
                function = "directorys/" + remoteDiskFileId;
                break;
            case POST_ADDFOLDER:
                function = "directorys/" + remoteDiskFileId;
                break;
            case POST_UPLOADFILE:
                function = "directorys/" + remoteDiskFileId;
                break;
            case PUT_UPLOADFILECONTENT:
                function = "directorys/" + remoteDiskFileId;
                break;
            case POST_ADDSHREA:
                function = "linkshare/" + remoteDiskFileId;
                break;
            case GET_LAETSHERA:
                function = "linkshare/" + remoteDiskFileId;
                break;
            case GET_DOWNLOAD:
                function = "download/" + remoteDiskFileId;
                break;
        }

        // For example, GET_FILELIST with id "abc" and server S gives S/rest/directorys/abc, while
        // LOGIN_AUTH gives S/plugin/user/jsonapi/?q=token.
        if (type > DISK_TOKEN) {
            sb.append(disk).append(function);
        } else {
            sb.append(api).append(function);
        }

        return sb.toString();
    }


}
