/*
 * Stand-in for sardine-android's BasicAuthenticator (not served): answers an HTTP 401 challenge
 * with Basic credentials, once.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class BasicAuthenticator implements Authenticator {

    private final String credentials;

    public BasicAuthenticator(String username, String password) {
        this.credentials = Credentials.basic(username, password);
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Credentials that were already refused are not sent again.
        if (credentials.equals(response.request().header("Authorization"))) {
            return null;
        }
        return response.request().newBuilder().header("Authorization", credentials).build();
    }
}
