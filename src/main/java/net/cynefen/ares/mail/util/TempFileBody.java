/*
 * Attachment body backed by a file path that streams the file's bytes for encoding and reports its
 * length as the size. A missing file reads as an empty stream.
 */
package net.cynefen.ares.mail.util;

import com.fsck.k9.mail.internet.SizeAware;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class TempFileBody extends BinaryAttachmentBody implements SizeAware {

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private final File mFile;

    public TempFileBody(String filename) {
         // The file is not checked here; a missing path only shows up when the body is read or
         // sized.
         mFile = new File(filename);
    }

    @Override
    public InputStream getInputStream() {
        try {
            // Each call opens a new stream, which writeTo in the parent class closes.
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            // Fall back to an empty stream if the file is missing
            return new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
        }
    }

    @Override
    public long getSize() {
        // File.length() returns 0 for a nonexistent file, matching the empty stream given in that
        // case.
        return mFile.length();
    }

}
