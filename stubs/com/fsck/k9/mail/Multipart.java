/*
 * Stand-in for com.fsck.k9.mail.Multipart from the K-9 mail library, which is not served. Not the
 * real class: written from this app's callers; the stand-in hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A body made of parts. */
public abstract class Multipart implements Body {

    private final List<BodyPart> mParts = new ArrayList<BodyPart>();

    public void addBodyPart(BodyPart part) {
        mParts.add(part);
    }

    public List<BodyPart> getBodyParts() {
        return Collections.unmodifiableList(mParts);
    }

    public int getCount() {
        return mParts.size();
    }

    /** multipart/subtype */
    public abstract String getMimeType();

    public abstract String getBoundary();
}
