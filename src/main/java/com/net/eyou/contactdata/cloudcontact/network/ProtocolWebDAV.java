/*
 * Wraps the WebDAV calls the cloud contacts screens need: listing a directory, downloading a file,
 * creating an address book folder, uploading a vCard and deleting a resource. Every instance
 * method builds a new client for the call and authenticates with the account's email and password,
 * so no connection state is kept between calls. Callers get one shared instance from getInstance.
 * getBaseUrl supplies the CardDAV host, and callers append a path to it. All network methods block
 * and throw IOException, so they must run off the main thread.
 */
package com.net.eyou.contactdata.cloudcontact.network;

import android.util.Log;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.BasicAuthenticator;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import net.cynefen.ares.account.Account;
import net.cynefen.ares.framework.constant.GlobalConstants;

import okhttp3.OkHttpClient;

public class ProtocolWebDAV {

    private static ProtocolWebDAV instance;

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public synchronized static ProtocolWebDAV getInstance() {
        if (instance == null) {
            instance = new ProtocolWebDAV();
        }
        return instance;
    }


    /**
     * Returns the same listing as getList and also writes it to the log.
     */
    public List<DavResource> getBasicPath(Account mAccount, String path) throws IOException {
        Sardine sardine = new OkHttpSardine();
        // The third argument asks Sardine to send credentials preemptively instead of waiting for
        // an authentication challenge.
        sardine.setCredentials(mAccount.getEmail(), mAccount.getPassword(), true);
        List<DavResource> resources = sardine.list(URI.create(path).toString());
        Log.e("getBasicPath---- ", resources.toString());
        return resources;
    }

    public List<DavResource> getList(Account mAccount, String path) throws IOException {
        Sardine sardine = new OkHttpSardine();
        sardine.setCredentials(mAccount.getEmail(), mAccount.getPassword(), true);
        List<DavResource> resources = sardine.list(URI.create(path).toString());
        return resources;
    }

    /**
     * The returned stream holds the open response, so the caller must read it and close it.
     */
    public InputStream getData(Account mAccount, String path) throws IOException {
        Sardine sardine = new OkHttpSardine();
        sardine.setCredentials(mAccount.getEmail(), mAccount.getPassword(), true);
        InputStream inputStream = sardine.get(path);
        return inputStream;
    }

    //创建文件夹
    public void addfile(Account mAccount, String path) throws IOException {
        // The credentials go on the OkHttpClient as an authenticator because CardHttpSardine sends
        // its MKCOL through this client; the authenticator answers the server's authentication
        // challenge.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .authenticator(new BasicAuthenticator(mAccount.getEmail(), mAccount.getPassword()))
                .build();
        CardHttpSardine cardHttpSardine = new CardHttpSardine(client);
        cardHttpSardine.createDirectory(path);
    }

    //新建，编辑，存储，vcf文件
    public void adduser(Account mAccount, String path, String data) throws IOException {
        Sardine sardine = new OkHttpSardine();
        sardine.setCredentials(mAccount.getEmail(), mAccount.getPassword(), true);
        // getBytes() uses the platform default charset, and the content is uploaded as text/vcard
        // to the given path, replacing any existing file there.
        sardine.put(path, data.getBytes(), "text/vcard");
    }

    //删除文件
    public void delfile(Account mAccount, String path) throws IOException {
        Sardine sardine = new OkHttpSardine();
        sardine.setCredentials(mAccount.getEmail(), mAccount.getPassword(), true);
        sardine.delete(path);
    }


    /**
     * The first call caches the account's CardDAV host in the global constant, and later calls
     * return that cached value even for a different account. Without a CardDAV config the cache is
     * set to "", so later calls return "" and do not read the config again.
     */
    public static String getBaseUrl(Account account) {
        if (GlobalConstants.BASE_WEBDAV_URL == null) {
            if (account.getConfig().getCarddav() != null) {
                GlobalConstants.BASE_WEBDAV_URL = account.getConfig().getCarddav().getHost();
            } else {
                GlobalConstants.BASE_WEBDAV_URL = "";
            }
        }
        return GlobalConstants.BASE_WEBDAV_URL;
    }


}
