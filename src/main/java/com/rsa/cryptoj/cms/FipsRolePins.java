/*
 * Manages FIPS140 role PINs by delegating to the Java module configuration. Each operation
 * substitutes the configured file when configFile is null, so callers can omit it.
 */
package com.rsa.cryptoj.cms;

import java.io.File;
import java.util.Calendar;

public class FipsRolePins {


    /**
     * Always uses the Java module, even when a native one is loaded.
     */
    public static void setRolePin(byte[] oldPin, int role, byte[] newPin,
                                  Calendar today, File configFile) {
        if (configFile == null) {
            configFile = FipsConfig.getConfigFile();
        }
        FipsProviders.getJava().setFIPS140RolePIN(oldPin, role, newPin,
                today, configFile);
    }


    public static byte[] resetRolePin(byte[] key, int role, Calendar today,
                                      File configFile) {
        if (configFile == null) {
            configFile = FipsConfig.getConfigFile();
        }
        return FipsProviders.getJava().resetFIPS140RolePIN(key, role, today,
                configFile);
    }


    public static byte[][] initRolePins(Calendar today, Calendar expiration,
                                        File configFile) {
        if (configFile == null) {
            configFile = FipsConfig.getConfigFile();
        }
        return FipsProviders.getJava().initFIPS140RolePINs(today, expiration,
                configFile);
    }
}
