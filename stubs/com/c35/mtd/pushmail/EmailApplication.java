/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail;

import android.content.Context;

/**
 * Library set-up: keeps the application context that the account manager stores its accounts
 * with.
 */
public class EmailApplication {

    private static Context sContext;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The context given to init, or null before init.
     */
    public static synchronized Context getContext() {
        return sContext;
    }
}
