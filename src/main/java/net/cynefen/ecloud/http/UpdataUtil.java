/*
 * Sends three blocking disk requests over the shared OkHttp client from OkHttpUtils, each carrying
 * an oauth Authorization header built from the token. Folder creation and upload naming go out as
 * JSON POST bodies, and file content goes out as a PUT of raw bytes. Each method returns the
 * response body text on a successful status. An unsuccessful status and an IOException both give
 * an empty string, so callers cannot tell these two failures apart. execute() blocks the calling
 * thread until the response arrives.
 */
package net.cynefen.ecloud.http;

import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpdataUtil {
    /**
     * 创建文件夹
     *
     * @param url
     * @param token
     */
    public static String addfile(String url, String token, String remoteDiskFileId) {
        // The request below carries the header oauth oauth_token="abc" for token "abc" and sends
        // remoteDiskFileId as the JSON body, so the url must already name the target.
        RequestBody formbody = new FormBody.Builder()
                .build();
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //创建一个Request对象
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "oauth oauth_token=\"" + token + "\"")
                .addHeader("content-type", "application/json;charset:utf-8")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), remoteDiskFileId))
                .build();
        try {
            // The body string can be read only once, so it is stored in s before it is printed and
            // returned.
            Response response = OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String s = response.body().string();
                System.out.println(s);
                return s;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ("");

    }

    /**
     * 创建上传文件名字
     *
     * @param url
     * @param token
     * @return
     */
    public static String uploadfile(String url, String token, String puts) {
        // puts is sent as the JSON body as given; the url must already name the target.
        RequestBody formbody = new FormBody.Builder()
                .build();
        //创建一个Request对象

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "oauth oauth_token=\"" + token + "\"")
                .addHeader("content-type", "application/json;charset:utf-8")
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), puts))
                .build();
        try {
            // Same result rules as addfile: body text on success, otherwise the empty string
            // returned at the end.
            Response response = OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                String s = response.body().string();
                System.out.println(s);
                return s;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ("");

    }

    /**
     * 创建上传文件内容
     *
     * @param url
     * @param token
     * @return
     */
    public static String uploadfilecontent(String url, String token, byte[] bitmap) {
        // The whole byte array is held in memory and sent as one PUT body.
        RequestBody formbody = new FormBody.Builder()
                .build();
        //创建一个Request对象
        Request request = new Request.Builder().
                url(url)
                .header("Authorization", "oauth oauth_token=\"" + token + "\"")
                .addHeader("content-type", "multipart/form-data")
                .put(RequestBody.create(MediaType.parse("multipart/form-data"), bitmap))
                .build();
        try {
            Response response = OkHttpUtils.getInstance().getOkHttpClient().newCall(request)
                    .execute();
            if (response.isSuccessful()) {
                String s = response.body().string();
                // The body is written to the Android log and to stdout before it is returned.
                Log.d("11111", s);
                System.out.println(s);
                return s;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ("");

    }

}
