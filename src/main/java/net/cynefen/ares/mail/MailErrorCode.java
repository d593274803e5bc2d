/*
 * Pairs three HTTP-style status codes, held as strings, with message texts for illegal parameters,
 * failed authentication and failed invocation.
 */
package net.cynefen.ares.mail;

public class MailErrorCode {
    public static final String ILLEGAL_PARAMETER = "400";
    public static final String AUTH_FAILED = "401";
    public static final String INVOKE_FAILED = "500";

    public static final String ERROR_ILLEGAL_PARAMETER = "illegal parameter";
    public static final String ERROR_AUTH_FAILED = "authentication failed";
    public static final String ERROR_INVOKE_FAILED = "invoke failed";
}
