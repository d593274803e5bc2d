/*
 * Stand-in for com.fsck.k9.mail.BodyFactory from the K-9 mail library, which is not served. Not
 * the real class: written from this app's callers; the stand-in hands the mail work on to Jakarta
 * Mail.
 */
package com.fsck.k9.mail;

import java.io.IOException;
import java.io.InputStream;

/** Makes the Body for part content downloaded by Folder.fetchPart. */
public interface BodyFactory {

    /**
     * @param contentTransferEncoding encoding of the data in {@code inputStream}
     * @param contentType the part's Content-Type
     * @param inputStream the transfer-encoded content, read to its end by this method
     */
    Body createBody(String contentTransferEncoding, String contentType, InputStream inputStream)
            throws IOException;
}
