/*
 * Stand-in for com.fsck.k9.mail.BoundaryGenerator from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail;

import java.security.SecureRandom;
import java.util.Random;

/** Makes multipart boundaries. */
public class BoundaryGenerator {

    private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int LENGTH = 30;
    private static final BoundaryGenerator INSTANCE = new BoundaryGenerator(new SecureRandom());

    private final Random mRandom;

    BoundaryGenerator(Random random) {
        mRandom = random;
    }

    public static BoundaryGenerator getInstance() {
        return INSTANCE;
    }

    /** A random boundary; its "----" lead and length keep it from showing up in encoded text. */
    public String generateBoundary() {
        StringBuilder sb = new StringBuilder("----");
        synchronized (mRandom) {
            for (int i = 0; i < LENGTH; i++) {
                sb.append(CHARS[mRandom.nextInt(CHARS.length)]);
            }
        }
        return sb.toString();
    }
}
