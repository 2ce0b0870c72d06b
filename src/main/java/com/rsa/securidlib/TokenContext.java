package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;

/**
 * What the library knows of the application and the device it runs on: names and versions for
 * the provisioning server, and the device identifiers, keyed by the ordinal of their DeviceIdType.
 */
public interface TokenContext {
    String getAppId();

    String getVersion();

    String getPlatform();

    String getDeviceId() throws DeviceIDInaccessibleException;

    /**
     * Keys are DeviceIdType ordinals, so reordering that enum changes which key means which id.
     */
    HashMap getStoredDeviceIds();

    HashMap getCurrentDeviceIds();

    /** The identifier a provisioned token is bound to: the library's device id. */
    default String getDeviceBindingId() throws DeviceIDInaccessibleException {
        return getDeviceId();
    }

    /** The class of device reported to the provisioning server: the platform name. */
    default String getDeviceClassId() {
        return getPlatform();
    }

    /** The form factor reported to the provisioning server: the application id. */
    default String getFormFactor() {
        return getAppId();
    }

    /** A second identifier a CTF token may be bound to; none unless the context has one. */
    default String getAlternateDeviceId() {
        // null means there is no alternate binding, so callers must accept null.
        return null;
    }

    /** The identifiers the device reports now. */
    default HashMap getDeviceIds() {
        // Current identifiers, not the stored ones.
        return getCurrentDeviceIds();
    }
}
