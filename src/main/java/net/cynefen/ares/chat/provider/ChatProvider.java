package net.cynefen.ares.chat.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class ChatProvider extends ContentProvider {

    public static final String APPLICATION_ID = "cn.mailchat";

    /**
     * Built from APPLICATION_ID, giving "cn.mailchat.provider.chat"; it must match the authority
     * declared for this provider in the Android manifest, or resolvers cannot reach it.
     */
    public static final String AUTHORITY = APPLICATION_ID + ".provider.chat";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final int CHAT_BASE = 0;
    private static final int CHATS_LIST = CHAT_BASE;
    private static final int CHATS_SINGLE_LIST = CHAT_BASE + 1;
    private static final int CHATS_GROUP_LIST = CHAT_BASE + 2;


    // no URIs are registered, so every query is rejected
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int match = sUriMatcher.match(uri);
        // UriMatcher.match returns NO_MATCH, which is -1, for a URI that was never registered, so
        // any negative code means the URI is unknown.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver();
        return null;
    }

    @Override
    public String getType(Uri uri) {
        throw new RuntimeException("not implemented yet");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("not implemented yet");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("not implemented yet");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("not implemented yet");
    }

    /**
     * Returning true tells Android the provider loaded successfully; no setup is done here.
     */
    @Override
    public boolean onCreate() {
        return true;
    }
}
