/*
 * Stand-in for com.fsck.k9.mail.BodyPart from the K-9 mail library, which is not served. Not the
 * real class: written from this app's callers; the stand-in hands the mail work on to Jakarta Mail.
 */
package com.fsck.k9.mail;

/** A part inside a Multipart. */
public abstract class BodyPart implements Part {
}
