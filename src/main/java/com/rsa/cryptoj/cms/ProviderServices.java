/*
 * Holds fixed device-type lists that callers pass to service factories to choose where
 * implementations run.
 */
package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists of device types to use for services.
 */
public final class ProviderServices {
    public final static List<DeviceType> allServices;
    public final static List<DeviceType> primaryServices;
    public final static List<DeviceType> secondaryServices;

    static {
        // allServices puts NATIVE before SOFTWARE only when native code is loaded. It stays a
        // mutable ArrayList, while the other two lists are immutable and hold one element each.
        allServices = new ArrayList<DeviceType>();
        primaryServices = Collections.singletonList(DeviceType.SOFTWARE);
        secondaryServices = Collections.singletonList(DeviceType.NATIVE);

        if (FipsConfig.isNativeLoaded()) {
            allServices.add(DeviceType.NATIVE);
        }
        allServices.add(DeviceType.SOFTWARE);
    }

    private ProviderServices() {
    }
}
