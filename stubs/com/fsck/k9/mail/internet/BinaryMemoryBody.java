/*
 * Stand-in for com.fsck.k9.mail.internet.BinaryMemoryBody from the K-9 mail library, which is not
 * served. Not the real class; re-encoding is handed on to Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/** Content held in memory, as it is in its transfer encoding. */
public class BinaryMemoryBody implements RawDataBody, SizeAware {

    private byte[] mData;
    private String mEncoding;

    public BinaryMemoryBody(byte[] data, String encoding) {
        mData = data;
        mEncoding = encoding;
    }

    @Override
    public String getEncoding() {
        return mEncoding;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mData);
    }

    /** Changes the encoding, re-encoding the content. */
    @Override
    public void setEncoding(String encoding) throws MessagingException {
        if (mEncoding == null ? encoding == null : mEncoding.equalsIgnoreCase(encoding)) {
            return;
        }
        try {
            InputStream in = MimeUtility.decodeBody(this);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            OutputStream out = jakarta.mail.internet.MimeUtility.encode(buffer, encoding);
            IOUtils.copy(in, out);
            out.close();
            mData = buffer.toByteArray();
        } catch (IOException e) {
            throw new MessagingException("Could not re-encode body", e);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Unknown encoding " + encoding, e);
        }
        mEncoding = encoding;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(mData);
    }

    @Override
    public long getSize() {
        return mData.length;
    }
}
