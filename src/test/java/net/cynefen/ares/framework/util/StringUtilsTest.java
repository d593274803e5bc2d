/*
 * Checks the StringUtils text helpers one behaviour at a time. There are two address checks,
 * isValidEmailAddress (strict) and isEmail (loose), which agree on common good and bad shapes but
 * differ on some edge cases. Other tests cover splitting an address into prefix and domain, names
 * taken from header-style address text, rewriting between two domains that name the same mailbox,
 * full-width to half-width conversion, escaping for SQLite patterns and shortening long text.
 */
package net.cynefen.ares.framework.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void validAddressesPassBothChecks() {
        // Plus tags, apostrophes, underscores in the local part and hyphens in the host must all
        // pass both checks.
        String[] valid = {"alice@mail.example", "a.b+tag@sub.mail.example", "o'neil_1@mail-host.example"};
        for (String email : valid) {
            assertTrue(email, StringUtils.isValidEmailAddress(email));
            assertTrue(email, StringUtils.isEmail(email));
        }
    }

    @Test
    public void malformedAddressesAreRejected() {
        // null, the empty string, spaces, doubled '@', display-name forms and two joined addresses
        // fail both checks.
        String[] invalid = {null, "", "alice", "alice@", "@mail.example", "alice@mail",
                "al ice@mail.example", " alice@mail.example", "alice@@mail.example",
                "Alice <alice@mail.example>", "alice@mail.example;bob@mail.example"};
        for (String email : invalid) {
            assertFalse(String.valueOf(email), StringUtils.isValidEmailAddress(email));
            assertFalse(String.valueOf(email), StringUtils.isEmail(email));
        }
        // Shapes the loose check lets through but a mail server refuses.
        String[] refused = {".alice@mail.example", "al..ice@mail.example", "alice@-mail.example",
                "alice@mail.123", "alice@mail_host.example"};
        for (String email : refused) {
            assertFalse(email, StringUtils.isValidEmailAddress(email));
        }
        // The loose check still accepts a doubled dot, which shows the two checks really differ.
        assertTrue(StringUtils.isEmail("al..ice@mail.example"));
        StringBuilder longLocal = new StringBuilder();
        // Builds a local part of 65 'a's, which the strict check must refuse.
        for (int i = 0; i < 65; i++) {
            longLocal.append('a');
        }
        assertFalse(StringUtils.isValidEmailAddress(longLocal + "@mail.example"));
    }

    @Test
    public void splitsAddressIntoPrefixAndDomain() {
        assertEquals("alice", StringUtils.getEmailPrefix("alice@mail.example"));
        // The domain comes back lower-cased: "Mail.Example" gives "mail.example".
        assertEquals("mail.example", StringUtils.getEmailDomain("alice@Mail.Example"));
        // Without '@' the whole text is the prefix and the domain is "".
        assertEquals("group-42", StringUtils.getEmailPrefix("group-42"));
        assertEquals("", StringUtils.getEmailDomain("group-42"));
        // On null the two prefix helpers differ: getEmailPrefix gives null, while getPrefixStr
        // gives "".
        assertNull(StringUtils.getEmailPrefix(null));
        assertEquals("", StringUtils.getPrefixStr(null));
        assertEquals("bob", StringUtils.getPrefixStr("bob@mail.example"));
    }

    @Test
    public void namesFromAddressTexts() {
        // A quoted display name is preferred; otherwise the local part of the address is used,
        // with or without angle brackets.
        assertEquals("Li Lei", StringUtils.getInfoNickName("\"Li Lei\" <li@mail.example>"));
        assertEquals("li", StringUtils.getInfoNickName("<li@mail.example>"));
        assertEquals("li", StringUtils.getInfoNickName("li@mail.example"));
        // Leading spaces are skipped, so the first character is 'a'.
        assertEquals("a", StringUtils.getUserFirstChat("  alice@mail.example"));
        assertEquals("\u674e", StringUtils.getUserFirstChat("\u674e\u96f7"));
        // A character outside the Basic Multilingual Plane is returned as its whole surrogate
        // pair, not half of it.
        assertEquals("\uD83D\uDE00", StringUtils.getUserFirstChat("\uD83D\uDE00x"));
        assertEquals("", StringUtils.getUserFirstChat(null));
    }

    @Test
    public void chinaChannelAndThirtyFiveCnAreTheSameMailbox() {
        // The domain matches whatever its case, and the rewrite in either direction gives a
        // lower-case domain; other domains pass through unchanged.
        assertEquals("bob@35.cn", StringUtils.replaceChinaChannelto35cn("bob@China-Channel.com"));
        assertEquals("bob@china-channel.com", StringUtils.replace35cnToChinaChannel("bob@35.cn"));
        assertEquals("bob@mail.example", StringUtils.replaceChinaChannelto35cn("bob@mail.example"));
        // Only the whole domain counts, not a domain that merely ends like it.
        assertEquals("bob@x35.cn", StringUtils.replace35cnToChinaChannel("bob@x35.cn"));
        assertNull(StringUtils.replaceChinaChannelto35cn(null));
    }

    @Test
    public void typedAndSearchedTextIsNormalised() {
        // Full-width letters, '@', '.', digits and the ideographic space U+3000 all become their
        // ASCII forms, so U+3000 turns into a plain space.
        assertEquals("abc@mail.example 1",
                StringUtils.qj2bj("\uFF41\uFF42\uFF43\uFF20\uFF4D\uFF41\uFF49\uFF4C\uFF0E\uFF45\uFF58"
                        + "\uFF41\uFF4D\uFF50\uFF4C\uFF45\u3000\uFF11"));
        // '/' is the escape character: it is doubled itself, it is put before '%' and '_', and a
        // single quote is doubled, so "50%_a/b'c" becomes "50/%/_a//b''c".
        assertEquals("50/%/_a//b''c", StringUtils.sqliteEscape("50%_a/b'c"));
        // With limit 10 and keep 5, an 11-character string becomes its first 5 characters plus
        // "...", while a 10-character one is left as it is.
        assertEquals("abcde...", StringUtils.stringEllipsize("abcdefghijk", 10, 5));
        assertEquals("abcdefghij", StringUtils.stringEllipsize("abcdefghij", 10, 5));
    }
}
