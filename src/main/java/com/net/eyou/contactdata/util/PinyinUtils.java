/*
 * Picks an index letter from a text's first character: getLetter returns the letter itself, a
 * Chinese character's pinyin initial through toLatin, or "#"; getAlpha upper-cases that result.
 * toLatin creates one shared transliterator on first use and remembers a failure, so it never
 * tries again.
 */
package com.net.eyou.contactdata.util;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Index letters of names and addresses for the A-Z side bars. A name starting with a Latin letter
 * gets that letter; a name starting with a Chinese character gets the first letter of its pinyin,
 * found with the platform's ICU "Han-Latin" transliterator (Android 10 and later); anything else,
 * and Chinese names on older systems, gets "#".
 */
public class PinyinUtils {

    private static final String OTHER = "#";
    private static final String HAN_TO_ASCII = "Han-Latin; Latin-ASCII";

    private static Transliterator sHanToAscii;
    /**
     * Set once creation fails and never reset, so every later call returns null at once.
     */
    private static boolean sHanToAsciiFailed;

    /**
     * The upper-case index letter ("A".."Z") of the text's first character, or "#".
     */
    public static String getAlpha(String str) {
        // Locale.US keeps the mapping fixed; under a Turkish locale a lower-case i would otherwise
        // become a dotted capital.
        return getLetter(str).toUpperCase(Locale.US);
    }

    /**
     * The index letter of the text's first character: a Latin letter as written, the lower-case
     * first pinyin letter of a Chinese character, or "#" for anything else and for null or blank
     * text.
     */
    public static String getLetter(String str) {
        if (str == null) {
            return OTHER;
        }
        String trimmed = str.trim();
        if (trimmed.isEmpty()) {
            return OTHER;
        }
        // Reads a full code point, so a character outside the 16-bit range counts as one
        // character, and toChars rebuilds it whole.
        int first = trimmed.codePointAt(0);
        if (isAsciiLetter(first)) {
            return String.valueOf((char) first);
        }
        if (Character.UnicodeScript.of(first) == Character.UnicodeScript.HAN) {
            String latin = toLatin(new String(Character.toChars(first)));
            // Only an ASCII letter counts, e.g. a character read as "zhang" gives "z"; empty or
            // other output falls through to "#".
            if (latin != null && !latin.isEmpty() && isAsciiLetter(latin.charAt(0))) {
                return String.valueOf(Character.toLowerCase(latin.charAt(0)));
            }
        }
        return OTHER;
    }

    private static boolean isAsciiLetter(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * The pinyin of the text without tone marks, or null where no transliterator is available.
     */
    private static synchronized String toLatin(String han) {
        // Synchronized because the cached transliterator and the flag are shared statics; below Q
        // the API is absent, so null is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || sHanToAsciiFailed) {
            return null;
        }
        try {
            if (sHanToAscii == null) {
                sHanToAscii = Transliterator.getInstance(HAN_TO_ASCII);
            }
            return sHanToAscii.transliterate(han).trim();
        } catch (RuntimeException e) {
            // No transliteration data on this system: every Chinese name goes under "#".
            sHanToAsciiFailed = true;
            return null;
        }
    }
}
