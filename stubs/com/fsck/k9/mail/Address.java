/*
 * Stand-in for com.fsck.k9.mail.Address from the K-9 mail library, which is not served. Not the
 * real class: written from this app's callers; parsing and RFC 2047 encoding are handed on to
 * Jakarta Mail's InternetAddress.
 */
package com.fsck.k9.mail;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

/** An e-mail address with an optional display name. */
public class Address {

    private static final Address[] EMPTY = new Address[0];

    private final String mAddress;
    private final String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = personal == null || personal.trim().length() == 0 ? null : personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /** {@code Name <a@b.c>} (name quoted where needed, not encoded), or the bare address. */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        try {
            return new InternetAddress(mAddress, mPersonal, "UTF-8").toUnicodeString();
        } catch (UnsupportedEncodingException e) {
            return mPersonal + " <" + mAddress + ">";
        }
    }

    /** The form for a header: the name RFC 2047-encoded when it is not ASCII. */
    public String toEncodedString() {
        if (mPersonal == null) {
            return mAddress;
        }
        try {
            return new InternetAddress(mAddress, mPersonal, "UTF-8").toString();
        } catch (UnsupportedEncodingException e) {
            return mAddress;
        }
    }

    /** Header value for a list of addresses, comma separated. */
    public static String toEncodedString(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (address == null || address.getAddress() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toEncodedString());
        }
        return sb.toString();
    }

    /**
     * Addresses of a header value such as To or From, names decoded; groups are opened up.
     * Never null; a value that cannot be parsed gives no addresses.
     */
    public static Address[] parse(String headerValue) {
        if (headerValue == null || headerValue.trim().length() == 0) {
            return EMPTY;
        }
        List<Address> result = new ArrayList<Address>();
        try {
            InternetAddress[] parsed = InternetAddress.parseHeader(MimeUtility.unfold(headerValue), false);
            for (InternetAddress ia : parsed) {
                if (ia.isGroup()) {
                    InternetAddress[] members = ia.getGroup(false);
                    if (members != null) {
                        for (InternetAddress member : members) {
                            result.add(new Address(member.getAddress(), member.getPersonal()));
                        }
                    }
                } else if (ia.getAddress() != null && ia.getAddress().length() > 0) {
                    result.add(new Address(ia.getAddress(), ia.getPersonal()));
                }
            }
        } catch (AddressException e) {
            return EMPTY;
        }
        return result.toArray(EMPTY);
    }
}
