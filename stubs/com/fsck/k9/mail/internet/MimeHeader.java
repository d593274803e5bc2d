/*
 * Stand-in for com.fsck.k9.mail.internet.MimeHeader from the K-9 mail library, which is not
 * served. Not the real class: written for this app's callers; folding is handed on to Jakarta
 * Mail.
 */
package com.fsck.k9.mail.internet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The header fields of a part, in order. */
public class MimeHeader {

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_CONTENT_ID = "Content-ID";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final List<Field> mFields = new ArrayList<Field>();

    public void addHeader(String name, String value) {
        mFields.add(new Field(name, value));
    }

    /** Replaces all fields of that name by one; a null value only removes them. */
    public void setHeader(String name, String value) {
        removeHeader(name);
        if (value != null) {
            addHeader(name, value);
        }
    }

    public String[] getHeader(String name) {
        List<String> values = new ArrayList<String>();
        for (Field field : mFields) {
            if (field.name.equalsIgnoreCase(name)) {
                values.add(field.value);
            }
        }
        return values.toArray(new String[0]);
    }

    public String getFirstHeader(String name) {
        for (Field field : mFields) {
            if (field.name.equalsIgnoreCase(name)) {
                return field.value;
            }
        }
        return null;
    }

    public void removeHeader(String name) {
        for (Iterator<Field> it = mFields.iterator(); it.hasNext(); ) {
            if (it.next().name.equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    /** Writes "Name: value" lines, long ones folded at white space, as UTF-8. */
    public void writeTo(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Field field : mFields) {
            String value = field.value;
            if (value.indexOf('\n') < 0) {
                value = jakarta.mail.internet.MimeUtility.fold(field.name.length() + 2, value);
            }
            sb.append(field.name).append(": ").append(value).append("\r\n");
        }
        out.write(sb.toString().getBytes(UTF_8));
    }

    private static class Field {
        final String name;
        final String value;

        Field(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
