package net.cynefen.ares.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * A stable id for this installation: derived from ANDROID_ID where the device has a usable one,
 * random otherwise, and kept in the preferences so it stays the same.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    /** The ANDROID_ID that a batch of old devices all share, so it tells nothing apart. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private static volatile UUID sUuid;

    public DeviceUuidFactory(Context context) {
        if (sUuid != null) {
            return;
        }
        synchronized (DeviceUuidFactory.class) {
            if (sUuid != null) {
                return;
            }
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String stored = prefs.getString(PREFS_DEVICE_ID, null);
            UUID uuid = null;
            if (stored != null) {
                try {
                    uuid = UUID.fromString(stored);
                } catch (IllegalArgumentException ignored) {
                    // A damaged value is replaced below.
                }
            }
            if (uuid == null) {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (androidId != null && !androidId.isEmpty() && !SHARED_ANDROID_ID.equals(androidId)) {
                    try {
                        uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // every Java platform has UTF-8
                        throw new IllegalStateException(e);
                    }
                } else {
                    uuid = UUID.randomUUID();
                }
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
            }
            sUuid = uuid;
        }
    }

    public UUID getDeviceUuid() {
        return sUuid;
    }
}
