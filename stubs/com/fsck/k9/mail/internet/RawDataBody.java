/*
 * Stand-in for com.fsck.k9.mail.internet.RawDataBody from the K-9 mail library, which is not
 * served. Not the real class; the stand-in hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;

/** A body whose getInputStream gives the content still in its transfer encoding. */
public interface RawDataBody extends Body {

    String getEncoding();
}
