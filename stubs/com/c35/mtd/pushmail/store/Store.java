/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.store;

import com.c35.mtd.pushmail.exception.MessagingException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection to a mail store, one instance per store URI.
 */
public abstract class Store {

    private static final Map<String, Store> sStores = new ConcurrentHashMap<String, Store>();

    /**
     * The store for the given URI, made on first use and shared afterwards.
     */
    public static synchronized Store getInstance(String uri) throws MessagingException {
        if (uri == null || uri.length() == 0) {
            throw new MessagingException("illegal store uri");
        }
        Store store = sStores.get(uri);
        if (store == null) {
            store = new C35Store(uri);
            sStores.put(uri, store);
        }
        return store;
    }

    /**
     * Lets go of the store; nothing is held open between calls.
     */
    public void close() {
    }
}
