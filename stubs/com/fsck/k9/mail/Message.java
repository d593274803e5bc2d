/*
 * Stand-in for com.fsck.k9.mail.Message from the K-9 mail library, which is not served. Not the
 * real class: written from this app's callers; the stand-in hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/** A mail message: a Part with a UID, flags and envelope accessors. */
public abstract class Message implements Part {

    public enum RecipientType {
        TO, CC, BCC
    }

    private String mUid;
    private Date mInternalDate;
    private final Set<Flag> mFlags = EnumSet.noneOf(Flag.class);

    /** For messages from a server, the IMAP UID as text. */
    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    /** The date the server received the message (IMAP INTERNALDATE), or null. */
    public Date getInternalDate() {
        return mInternalDate;
    }

    public void setInternalDate(Date internalDate) {
        mInternalDate = internalDate;
    }

    /** Sets or clears a flag on this object only; Folder.setFlags changes the server. */
    public void setFlag(Flag flag, boolean set) {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }

    public void setFlags(Set<Flag> flags, boolean set) {
        for (Flag flag : flags) {
            setFlag(flag, set);
        }
    }

    public boolean isSet(Flag flag) {
        return mFlags.contains(flag);
    }

    public Set<Flag> getFlags() {
        return Collections.unmodifiableSet(mFlags);
    }

    /** The Date header, or null. */
    public abstract Date getSentDate();

    /** The decoded Subject, or null. */
    public abstract String getSubject();

    /** Never null. */
    public abstract Address[] getRecipients(RecipientType type);

    /** Never null. */
    public abstract Address[] getFrom();

    /** Never null. */
    public abstract Address[] getReplyTo();
}
