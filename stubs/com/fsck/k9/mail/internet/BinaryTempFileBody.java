/*
 * Stand-in for com.fsck.k9.mail.internet.BinaryTempFileBody from the K-9 mail library, which is
 * not served. Not the real class: written from this app's callers; re-encoding is handed on to
 * Jakarta Mail.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.MessagingException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Content kept in a temporary file, as it is in its transfer encoding. The stream from
 * {@link #getInputStream()} removes the file when it is closed, so that content is read once.
 */
public class BinaryTempFileBody implements RawDataBody, SizeAware {

    private static volatile File sTempDirectory;

    private File mFile;
    private String mEncoding;

    /** Directory for the temporary files of bodies and outgoing messages. */
    public static void setTempDirectory(File tempDirectory) {
        sTempDirectory = tempDirectory;
    }

    /** The directory set, or the system's temporary directory. */
    public static File getTempDirectory() {
        File dir = sTempDirectory;
        return dir != null ? dir : new File(System.getProperty("java.io.tmpdir"));
    }

    /** A new empty file in the temporary directory. */
    public static File createTempFile(String prefix) throws IOException {
        File dir = getTempDirectory();
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return File.createTempFile(prefix, null, dir);
    }

    public BinaryTempFileBody(String encoding) {
        mEncoding = encoding;
    }

    @Override
    public String getEncoding() {
        return mEncoding;
    }

    /** Stream to fill the body with (already transfer-encoded data); replaces earlier content. */
    public OutputStream getOutputStream() throws IOException {
        if (mFile != null) {
            mFile.delete();
        }
        mFile = createTempFile("body");
        return new BufferedOutputStream(new FileOutputStream(mFile));
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        if (mFile == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        final File file = mFile;
        try {
            return new FilterInputStream(new BufferedInputStream(new FileInputStream(file))) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        file.delete();
                    }
                }
            };
        } catch (IOException e) {
            throw new MessagingException("Body content is gone", e);
        }
    }

    /** Changes the encoding, re-encoding the content kept so far. */
    @Override
    public void setEncoding(String encoding) throws MessagingException {
        if (mEncoding == null ? encoding == null : mEncoding.equalsIgnoreCase(encoding)) {
            return;
        }
        if (mFile != null && mFile.length() > 0) {
            File old = mFile;
            try {
                InputStream in = MimeUtility.decodeBody(this);
                try {
                    mFile = createTempFile("body");
                    OutputStream out = jakarta.mail.internet.MimeUtility.encode(
                            new BufferedOutputStream(new FileOutputStream(mFile)), encoding);
                    try {
                        IOUtils.copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new MessagingException("Could not re-encode body", e);
            } catch (jakarta.mail.MessagingException e) {
                throw new MessagingException("Unknown encoding " + encoding, e);
            } finally {
                old.delete();
            }
        }
        mEncoding = encoding;
    }

    /** Writes the content as kept (it is in the body's encoding already); the file stays. */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        if (mFile == null) {
            return;
        }
        InputStream in = new FileInputStream(mFile);
        try {
            IOUtils.copy(in, out);
        } finally {
            in.close();
        }
    }

    @Override
    public long getSize() {
        return mFile == null ? 0 : mFile.length();
    }
}
