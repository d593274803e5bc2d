/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.util;

/**
 * Address helpers.
 */
public class MailUtil {

    private static final String DOMAIN_35CN = "@35.cn";
    private static final String DOMAIN_CHINA_CHANNEL = "@china-channel.com";

    /**
     * Rewrites an address of the 35.cn domain to its china-channel.com alias, for example
     * "a@35.cn" gives "a@china-channel.com"; the domain is matched without regard to case. Any
     * other address, and null, is returned unchanged.
     */
    public static String convert35CNToChinaChannel(String email) {
        if (email == null) {
            return null;
        }
        int at = email.length() - DOMAIN_35CN.length();
        if (at >= 0 && email.regionMatches(true, at, DOMAIN_35CN, 0, DOMAIN_35CN.length())) {
            return email.substring(0, at) + DOMAIN_CHINA_CHANNEL;
        }
        return email;
    }
}
