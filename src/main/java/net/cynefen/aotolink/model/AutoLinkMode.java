/*
 * Enum of the four link kinds; each kind selects a pattern and a colour in AutoLinkTextView.
 */
package net.cynefen.aotolink.model;

/**
 * The kinds of link AutoLinkTextView finds in its text.
 */
public enum AutoLinkMode {
    MODE_URL, MODE_EMAIL, MODE_PHONE, MODE_MENTION
}
