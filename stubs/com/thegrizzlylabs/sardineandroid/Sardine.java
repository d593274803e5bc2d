/*
 * Stand-in for sardine-android's Sardine (not served): the WebDAV client interface, with the calls
 * that the contacts module makes. impl.OkHttpSardine does the work over okhttp3.
 */
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {

    /** Sends username and password as Basic credentials; preemptive: with every request. */
    void setCredentials(String username, String password, boolean isPreemptive);

    /** PROPFIND with depth 1: the resource at url first, then its members. */
    List<DavResource> list(String url) throws IOException;

    InputStream get(String url) throws IOException;

    void put(String url, byte[] data, String contentType) throws IOException;

    void delete(String url) throws IOException;

    void createDirectory(String url) throws IOException;
}
