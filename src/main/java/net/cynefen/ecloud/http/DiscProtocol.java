/*
 * Builds the parameter map for each network-disk operation and sends it through the single
 * dispatcher requestDataFromServer. The dispatcher picks a method code and a URL from HttpUrls,
 * then hands off to the inherited asynchronousRequestByType. userAuth sends a null token and
 * getToken sends the token it is given with no parameters. Every other call sends a token plus a
 * remote file id, which HttpUrls puts into the URL path. Results reach the caller only through the
 * VmailCallBack each method passes along, and each request is tagged with its type code plus
 * 10000.
 */
package net.cynefen.ecloud.http;

import java.util.HashMap;
import java.util.Map;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.framework.http.BasicProtocol;
import net.cynefen.ares.framework.http.VmailCallBack;

public class DiscProtocol extends BasicProtocol {
    /**
     * Creates the shared instance on first call; being synchronized, two threads making that first
     * call together still end up with one object.
     */
    public static synchronized DiscProtocol getInstance() {
        if (instance == null) {
            instance = new DiscProtocol();
        }
        return instance;
    }

    public static DiscProtocol instance = null;

    /**
     * 网盘登陆auth
     *
     * @param account
     */
    public void userAuth(Account account, VmailCallBack call) {
        // Password grant using the account's email and password as form values; the id is ""
        // because the LOGIN_AUTH URL does not use it.
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("client", "vmail");
        params.put("username", account.getEmail());
        params.put("password", account.getPassword());
        requestDataFromServer(null, HttpUrls.LOGIN_AUTH, "", params, call);
    }

    /**
     * 获取Token
     *
     * @param userauthtoken
     * @param call
     */
    public void getToken(String userauthtoken, VmailCallBack call) {
        // Passing null params is allowed because requestDataFromServer swaps in an empty map.
        requestDataFromServer(userauthtoken, HttpUrls.DISK_TOKEN, "", null, call);
    }

    /**
     * 获取网盘文件列表
     *
     * @param token
     * @param call
     */
    public void getFilelist(String token, String remoteDiskFileId, String number, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        // The page number travels as a string parameter, while remoteDiskFileId goes into the URL
        // as directorys/<id>.
        params.put("page", number);
        requestDataFromServer(token, HttpUrls.GET_FILELIST, remoteDiskFileId, params, call);
    }

    /**
     * 获取网盘可用空间及路径
     *
     * @param token
     * @param call
     */
    public void getFilepath(String token, String remoteDiskFileId, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        // GET_FILEPATH, GET_FILEINFO and GET_FOLDERGETFILELIST all resolve to the same
        // directorys/<id> URL; only this filter value ("path", "file" or "folder") tells them
        // apart.
        params.put("filter", "path");
        requestDataFromServer(token, HttpUrls.GET_FILEPATH, remoteDiskFileId, params, call);
    }

    /**
     * 获取网盘文件信息
     *
     * @param token
     * @param remoteDiskFileId
     * @param call
     */
    public void getFileinfo(String token, String remoteDiskFileId, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        params.put("filter", "file");
        requestDataFromServer(token, HttpUrls.GET_FILEINFO, remoteDiskFileId, params, call);
    }

    /**
     * 获取网盘文件下文件信息
     *
     * @param token
     * @param remoteDiskFileId
     * @param fname            所搜文件名
     * @param ftype            文件类型
     * @param call
     */
    public void getNofilename(String token, String remoteDiskFileId, String fname, String ftype, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        params.put("fname", fname);
        // fname and ftype are put in as given; HashMap accepts null values, so a missing name or
        // type is passed on as null.
        params.put("ftype", ftype);
        requestDataFromServer(token, HttpUrls.GET_NOFILENAME, remoteDiskFileId, params, call);
    }

    /**
     * 获取网盘文件列表查询文件
     *
     * @param token
     * @param keyword
     * @param call
     */
    public void getSelectfile(String token, String keyword, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        // Search sends "" as the id, so only the keyword parameter narrows the request.
        requestDataFromServer(token, HttpUrls.GET_SELECTFILE, "", params, call);
    }

    /**
     * 获取网盘文件下文件列表
     *
     * @param token
     * @param remoteDiskFileId
     * @param call
     */
    public void getFoldergetfile(String token, String remoteDiskFileId, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        params.put("filter", "folder");
        requestDataFromServer(token, HttpUrls.GET_FOLDERGETFILELIST, remoteDiskFileId, params, call);
    }

    /**
     * 创建文件夹
     *
     * @param token
     * @param remoteDiskFileId
     * @param filename
     * @param call
     */
    public void postaddfile(String token, String remoteDiskFileId, String filename, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        // POST_ADDFOLDER and POST_UPLOADFILE share the same URL and POST method; type "folder"
        // here versus "file" with a size in postuploadfile is what differs.
        params.put("type", "folder");
        params.put("name", filename);
        requestDataFromServer(token, HttpUrls.POST_ADDFOLDER, remoteDiskFileId, params, call);
    }

    /**
     * 创建上传文件名字
     *
     * @param token
     * @param remoteDiskFileId
     * @param sixe
     * @param filename
     * @param call
     */
    public void postuploadfile(String token, String remoteDiskFileId, String sixe, String filename, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "file");
        params.put("name", filename);
        params.put("size", sixe);
        requestDataFromServer(token, HttpUrls.POST_UPLOADFILE, remoteDiskFileId, params, call);
    }

    /**
     * 创建上传文件内容
     *
     * @param token
     * @param remoteDiskFileId
     * @param call
     */
    public void postuploadfilecontent(String token, String remoteDiskFileId, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        // PUT_UPLOADFILECONTENT is not among the POST types in requestDataFromServer, so it goes
        // out with method code 0.
        params.put("type", "upload");
        requestDataFromServer(token, HttpUrls.PUT_UPLOADFILECONTENT, remoteDiskFileId, params, call);
    }

    /**
     * 创建外链
     * @param token
     * @param remoteDiskFileId
     * @param date
     * @param password
     * @param is_cdn
     * @param call
     */
    public void postaddshare(String token, String remoteDiskFileId, String date, String password, String is_cdn, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        // Expiry, password flag and CDN flag are sent as the strings given, with no format check
        // here.
        params.put("expiration_time", date);
        params.put("has_password", password);
        params.put("is_cdn", is_cdn);
        requestDataFromServer(token, HttpUrls.POST_ADDSHREA, remoteDiskFileId, params, call);
    }

    /**
     * 下载网盘文件
     *
     * @param token
     * @param remoteDiskFileId
     * @param is_cdn
     * @param call
     */
    public void getdownloadfile(String token, String remoteDiskFileId, String is_cdn, VmailCallBack call) {
        HashMap<String, String> params = new HashMap<>();
        params.put("is_cdn", is_cdn);
        requestDataFromServer(token, HttpUrls.GET_DOWNLOAD, remoteDiskFileId, params, call);
    }

    /**
     * 获取最近外链
     *
     * @param token
     * @param remoteDiskFileId
     * @param call
     */
    public void getlastshare(String token, String remoteDiskFileId, VmailCallBack call) {

        // An empty map here has the same effect as passing null, which the dispatcher would
        // replace with an empty map anyway.
        requestDataFromServer(token, HttpUrls.GET_LAETSHERA, remoteDiskFileId, new HashMap<>(), call);
    }

    /**
     * 按请求类型选择方法(1为POST)和地址，发起异步请求
     *
     * @param source
     * @param type
     * @param remoteDiskFileId
     * @param params
     * @param call
     */
    public void requestDataFromServer(String source, int type, String remoteDiskFileId, Map<String, String> params, VmailCallBack call) {
        // Lets callers pass null instead of an empty map, so the later calls always get a non-null
        // map.
        if (params == null) {
            params = new HashMap<>();
        }
        // Code 1 means POST for the five types listed below; every other type keeps 0.
        int method = 0;
        switch (type) {
            case HttpUrls.LOGIN_AUTH:
            case HttpUrls.DISK_TOKEN:
            case HttpUrls.POST_ADDFOLDER:
            case HttpUrls.POST_UPLOADFILE:
            case HttpUrls.POST_ADDSHREA:
                method = 1;
                break;
        }

        try {
            // LOGIN_AUTH (1) and DISK_TOKEN (2) use BASE_URL, and every higher type uses the disk
            // host, matching the prefix split inside HttpUrls.getRequestUrl.
            if (type > HttpUrls.DISK_TOKEN) {
                // The request code is type plus 10000, so GET_FILELIST (3) is tagged 10003 and
                // GET_LAETSHERA (14) is tagged 10014.
                asynchronousRequestByType(method, source, HttpUrls.getDefaultRequestUrl(type, remoteDiskFileId), type + 10000, params, call);
            } else {
                asynchronousRequestByType(method, source, HttpUrls.getRequestUrl(type, remoteDiskFileId, HttpUrls.getBaseUrl()), type + 10000, params, call);
            }
        } catch (Exception e) {
            // Any exception from building the URL or starting the request is printed and goes no
            // further.
            e.printStackTrace();
        }
    }


}
