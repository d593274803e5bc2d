/*
 * Stand-in for com.fsck.k9.mail.DefaultBodyFactory from the K-9 mail library, which is not served.
 * Not the real class: written from this app's callers; the stand-in hands the mail work on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail;

import com.fsck.k9.mail.internet.BinaryMemoryBody;
import com.fsck.k9.mail.internet.BinaryTempFileBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Keeps downloaded content as it came (transfer-encoded): up to 256 KiB in memory, larger content
 * in a BinaryTempFileBody.
 */
public class DefaultBodyFactory implements BodyFactory {

    private static final int MEMORY_LIMIT = 256 * 1024;

    @Override
    public Body createBody(String contentTransferEncoding, String contentType, InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
            if (buffer.size() > MEMORY_LIMIT) {
                BinaryTempFileBody body = new BinaryTempFileBody(contentTransferEncoding);
                OutputStream out = body.getOutputStream();
                try {
                    buffer.writeTo(out);
                    IOUtils.copy(inputStream, out);
                } finally {
                    out.close();
                }
                return body;
            }
        }
        return new BinaryMemoryBody(buffer.toByteArray(), contentTransferEncoding);
    }
}
