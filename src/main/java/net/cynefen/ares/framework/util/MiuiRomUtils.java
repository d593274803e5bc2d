/*
 * Forwards to Rom.isMiui, which reads the property once and caches the answer.
 */
package net.cynefen.ares.framework.util;

/**
 * MIUI check for the permission screens, which differ on Xiaomi's system.
 */
public class MiuiRomUtils {

    public static boolean isMIUI() {
        return Rom.isMiui();
    }
}
