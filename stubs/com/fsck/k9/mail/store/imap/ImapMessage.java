/*
 * Stand-in for com.fsck.k9.mail.store.imap.ImapMessage from the K-9 mail library, which is not
 * served. Not the real class; its folder hands the IMAP work on to Jakarta Mail.
 */
package com.fsck.k9.mail.store.imap;

import android.util.Log;

import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A message of an ImapFolder, known by UID. Header fields that were not fetched yet are loaded
 * from the server when first asked for, while the folder is open.
 */
public class ImapMessage extends MimeMessage {

    private static final String TAG = "ImapMessage";

    private final ImapFolder mFolder;
    private final Set<String> mLoadedHeaders = new HashSet<String>();
    private boolean mAllHeadersLoaded;

    ImapMessage(String uid, ImapFolder folder) {
        setUid(uid);
        mFolder = folder;
    }

    /** Records which header fields now hold the server's values; null means all of them. */
    void markHeadersLoaded(Collection<String> names) {
        if (names == null) {
            mAllHeadersLoaded = true;
            return;
        }
        for (String name : names) {
            mLoadedHeaders.add(name.toLowerCase(Locale.US));
        }
    }

    @Override
    public String[] getHeader(String name) {
        // K-9's own ImapMessage does not override getHeader, so it only reads headers that were
        // already fetched; this stub may send a request to the server the first time a header is
        // asked for.
        if (!mAllHeadersLoaded && !mLoadedHeaders.contains(name.toLowerCase(Locale.US)) && mFolder.isOpen()) {
            try {
                mFolder.loadHeaders(this);
            } catch (MessagingException e) {
                Log.w(TAG, "Loading the header of message " + getUid() + " failed", e);
            }
            // Asked once: a failure or a missing field is not retried for this name
            mLoadedHeaders.add(name.toLowerCase(Locale.US));
        }
        return super.getHeader(name);
    }
}
