/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state of the library: the last progress code recorded for each transfer id
 * (for example 1205, which asks a running download to stop).
 */
public class GlobalVariable {

    private static final Map<String, Integer> sProgress = new ConcurrentHashMap<String, Integer>();

    public static void recordProgress(String id, int code) {
        if (id != null) {
            sProgress.put(id, code);
        }
    }
}
