/*
 * Tells UpgradeInfo how the package is got; the constant names must equal the server's approach
 * string exactly.
 */
package net.cynefen.ares.upgrade;

/**
 * How a new version is got: downloaded inside the app, or from a web page of a third party, whose
 * download links UpgradeWebViewActivity catches.
 */
public enum UpgradeApproach {
    INNER, THIRD_PART_PAGE
}
