/*
 * Reports the device's system family by asking Rom on each call, except getName, which returns the
 * value check stored.
 */
package eyou.net.push;

import net.cynefen.ares.framework.util.Rom;

/**
 * Which vendor system the device runs, as the push server is told it: EMUI (Huawei's push), MIUI
 * (Xiaomi's push) or another one (no vendor push). Rom reads the system properties.
 */
public class RomTools {

    private static String sName;

    public static boolean isEmui() {
        return Rom.isEmui();
    }

    public static boolean isMiui() {
        return Rom.isMiui();
    }

    /** Finds the system's name, which getName answers from then on. */
    public static void check() {
        // EMUI is tested first, so a device matching both counts as EMUI.
        sName = isEmui() ? "EMUI" : isMiui() ? "MIUI" : "Android";
    }

    public static String getName() {
        // Null until check has run.
        return sName;
    }

    /** The vendor push of this system (PushHelper's type names), or "" for none. */
    public static String pushType() {
        // Asks Rom again rather than reading sName, so it works before check.
        return isEmui() ? PushHelper.PUSH_TYPE_HUAWEI : isMiui() ? PushHelper.PUSH_TYPE_MI : "";
    }
}
