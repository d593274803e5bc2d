/*
 * Extends the OkHttp-based Sardine client so that directory creation makes a CardDAV address book
 * instead of a plain WebDAV folder. createDirectory sends an MKCOL request whose XML body sets the
 * resource type to both collection and addressbook. The display name and description come from the
 * last segment of the URL, XML-escaped. The request runs through the OkHttpClient passed to the
 * constructor, so that client's authenticator supplies the credentials.
 */
package com.net.eyou.contactdata.cloudcontact.network;

import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CardHttpSardine extends OkHttpSardine {

    private static CardHttpSardine instance;

    public CardHttpSardine(OkHttpClient build) {
        super(build);
    }

    @Override
    public void createDirectory(String url) throws IOException {
        // The name is the text after the last "/": ".../dav/work" gives "work", while a URL ending
        // in "/" gives an empty name.
        Request request = new Request.Builder()
                .url(url)
                .method("MKCOL", this.mkcolRequestBody(url.substring(url.lastIndexOf("/") + 1, url.length())))
                .build();
        execute(request);
    }

    private RequestBody mkcolRequestBody(String name) {
        String escapedName = escapeXml(name);
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // The DAV: and CardDAV namespaces are declared so the body can mark the new collection as
        // an addressbook rather than a plain collection.
        sb.append("<D:mkcol xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">");
        sb.append("<D:set><D:prop>");
        sb.append("<D:resourcetype><D:collection/><C:addressbook/></D:resourcetype>");
        sb.append("<D:displayname>" + escapedName + "</D:displayname>");
        sb.append("<C:addressbook-description xml:lang=\"zh-CN\">" + escapedName + "</C:addressbook-description>");
        sb.append("</D:prop></D:set>");
        sb.append("</D:mkcol>");
        // The body is sent as UTF-8 XML, matching the encoding declared in the XML prolog.
        return RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), sb.toString());
    }

    // 转义名称中的XML特殊字符
    private static String escapeXml(String text) {
        // "&" is replaced first so the entities added later are not escaped again; "A&B<" becomes
        // "A&amp;B&lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
