/*
 * Orders local contacts by the first character of their address and derives the lists' index data
 * from that order. groupContactsByFirstChar sorts a copy, and letterPositionMap finds where each
 * letter starts in it. All methods share letterOf and sortKey, so they agree on each contact's
 * letter and on # coming last.
 */
package com.net.eyou.contactdata.util;

import com.net.eyou.contactdata.model.ContactInfoWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharUtils;

/**
 * Groups local contacts by the first letter of their address, as the lists' letter headers and
 * index columns show them: 'A' to 'Z', then '#' for any other first character.
 */
public class ContactUtil {

    /** A copy sorted by first letter, '#' last; contacts keep their order within a letter. */
    public static List<ContactInfoWrapper> groupContactsByFirstChar(List<ContactInfoWrapper> contacts) {
        List<ContactInfoWrapper> grouped = new ArrayList<>(contacts);
        // The subtraction cannot overflow, because both keys lie between 0 and 65535.
        Collections.sort(grouped, new Comparator<ContactInfoWrapper>() {
            @Override
            public int compare(ContactInfoWrapper a, ContactInfoWrapper b) {
                return sortKey(letterOf(a)) - sortKey(letterOf(b));
            }
        });
        return grouped;
    }

    /** The letters in alphabetical order, '#' last: "#KA" gives "AK#". */
    public static String toAlphabeticalString(String letters) {
        char[] chars = letters.toCharArray();
        Character[] sorted = new Character[chars.length];
        for (int i = 0; i < chars.length; i++) {
            sorted[i] = chars[i];
        }
        // Boxed Characters are needed because Arrays.sort accepts a Comparator only for object
        // arrays; repeated letters are kept, so "AA" stays "AA".
        Arrays.sort(sorted, new Comparator<Character>() {
            @Override
            public int compare(Character a, Character b) {
                return sortKey(a) - sortKey(b);
            }
        });
        StringBuilder sb = new StringBuilder();
        for (Character c : sorted) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** Each letter of a grouped list and the position of its first contact. */
    public static Map<Character, Integer> letterPositionMap(List<ContactInfoWrapper> grouped) {
        // Expects the output of groupContactsByFirstChar. Only a letter's first position is kept,
        // and LinkedHashMap keeps letters in list order. E.g. addresses bob, amy, 9x, alex group
        // to amy, alex, bob, 9x and map A to 0, B to 2 and # to 3.
        Map<Character, Integer> positions = new LinkedHashMap<>();
        for (int i = 0; i < grouped.size(); i++) {
            Character letter = letterOf(grouped.get(i));
            if (!positions.containsKey(letter)) {
                positions.put(letter, i);
            }
        }
        return positions;
    }

    /** As the adapters work it out: the title case of the address's first character, or '#'. */
    private static char letterOf(ContactInfoWrapper contact) {
        char first = Character.toTitleCase(contact.contactInfo.getEmail().charAt(0));
        return CharUtils.isAsciiAlphaUpper(first) ? first : '#';
    }

    private static int sortKey(char letter) {
        // Character.MAX_VALUE is above every letter, so # always sorts after Z.
        return letter == '#' ? Character.MAX_VALUE : letter;
    }
}
