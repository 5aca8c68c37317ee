package com.altero.pugpig.util;

import java.util.UUID;

/**
 * A random id made once per install and kept in the user defaults.
 */
public class DeviceIdentity {
    public static String deviceIdentity() {
        UserDefaults defaults = new UserDefaults();
        String id = defaults.stringForKey("PPDeviceIdentity");
        // Only made when missing, so the id stays until the preferences are cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            defaults.setObject(id, "PPDeviceIdentity");
        }
        return id;
    }
}
