/*
 * Stand-in for sardine-android's DavResource (not served): one response of a PROPFIND multistatus,
 * its path (the href) and the names of its resource types (e.g. {DAV:}collection).
 */
package com.thegrizzlylabs.sardineandroid;

import java.util.List;

import javax.xml.namespace.QName;

public class DavResource {

    /**
     * This stub keeps only the path and the resource types, while sardine's DavResource also
     * carries the response's dates, content type, length and etag.
     */
    private final String path;
    private final List<QName> resourceTypes;

    public DavResource(String path, List<QName> resourceTypes) {
        this.path = path;
        this.resourceTypes = resourceTypes;
    }

    /** The decoded path of the href, e.g. "/carddav/alice@mail.example/work/". */
    public String getPath() {
        return path;
    }

    /** The last segment of the path, e.g. "work" for "/carddav/alice@mail.example/work/". */
    public String getName() {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public List<QName> getResourceTypes() {
        return resourceTypes;
    }

    @Override
    public String toString() {
        return path;
    }
}
