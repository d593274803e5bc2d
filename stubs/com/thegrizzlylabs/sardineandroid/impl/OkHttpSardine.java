/*
 * Stand-in for sardine-android's OkHttpSardine (not served): WebDAV over okhttp3. list sends a
 * PROPFIND of depth 1 and reads the multistatus answer; get, put, delete and createDirectory (MKCOL)
 * send the plain methods. An answer outside 2xx throws an IOException.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OkHttpSardine implements Sardine {

    private static final String DAV = "DAV:";
    /**
     * The PROPFIND asks only for resourcetype and displayname, and parseMultistatus passes only
     * the path and the types to each DavResource, whereas the library's list sends an allprop
     * PROPFIND and fills each resource from all the properties returned.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:displayname/></D:prop></D:propfind>";

    private OkHttpClient client;

    public OkHttpSardine() {
        this(new OkHttpClient());
    }

    public OkHttpSardine(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void setCredentials(String username, String password, boolean isPreemptive) {
        OkHttpClient.Builder builder = client.newBuilder();
        if (isPreemptive) {
            final String credentials = Credentials.basic(username, password);
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build());
                }
            });
        } else {
            builder.authenticator(new BasicAuthenticator(username, password));
        }
        client = builder.build();
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        Request request = new Request.Builder().url(url).header("Depth", "1")
                .method("PROPFIND", RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), PROPFIND_BODY))
                .build();
        Response response = client.newCall(request).execute();
        try {
            check(response);
            return parseMultistatus(response.body().byteStream());
        } finally {
            response.close();
        }
    }

    @Override
    public InputStream get(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            check(response);
        } catch (IOException e) {
            response.close();
            throw e;
        }
        return response.body().byteStream();
    }

    @Override
    public void put(String url, byte[] data, String contentType) throws IOException {
        execute(new Request.Builder().url(url).put(RequestBody.create(MediaType.parse(contentType), data)).build());
    }

    @Override
    public void delete(String url) throws IOException {
        execute(new Request.Builder().url(url).delete().build());
    }

    @Override
    public void createDirectory(String url) throws IOException {
        execute(new Request.Builder().url(url).method("MKCOL", null).build());
    }

    /** Sends the request and throws when the answer is not 2xx. */
    protected void execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        try {
            check(response);
        } finally {
            response.close();
        }
    }

    private static void check(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("Unexpected response (" + response.code() + " " + response.message() + ")");
        }
    }

    private static List<DavResource> parseMultistatus(InputStream in) throws IOException {
        List<DavResource> resources = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            NodeList responses = document.getElementsByTagNameNS(DAV, "response");
            for (int i = 0; i < responses.getLength(); i++) {
                Element response = (Element) responses.item(i);
                String href = response.getElementsByTagNameNS(DAV, "href").item(0).getTextContent().trim();
                List<QName> types = new ArrayList<>();
                NodeList resourceTypes = response.getElementsByTagNameNS(DAV, "resourcetype");
                for (int j = 0; j < resourceTypes.getLength(); j++) {
                    for (Node type = resourceTypes.item(j).getFirstChild(); type != null; type = type.getNextSibling()) {
                        if (type.getNodeType() == Node.ELEMENT_NODE) {
                            types.add(new QName(type.getNamespaceURI(), type.getLocalName()));
                        }
                    }
                }
                resources.add(new DavResource(URI.create(href).getPath(), types));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable multistatus", e);
        }
        return resources;
    }
}
