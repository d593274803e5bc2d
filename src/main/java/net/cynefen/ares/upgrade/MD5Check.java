/*
 * Computes a file's MD5 digest in hex, read in 8 KB blocks, so a downloaded package can be
 * compared with the server's value.
 */
package net.cynefen.ares.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of a downloaded package, which must equal the one that the upgrade server gave.
 */
public class MD5Check {

    /** The file's MD5 as 32 lower-case hex digits. */
    public String getFileMD5String(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 0xff gives the byte as 0 to 255, so a negative byte still prints as two digits,
            // e.g. -1 as ff; the 16 digest bytes give 32 digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
