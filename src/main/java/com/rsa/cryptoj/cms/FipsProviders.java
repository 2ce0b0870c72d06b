/*
 * Chooses and caches the module configuration to use: the Java module from configuration, or a
 * native module loaded lazily on first use. forDevice maps a DeviceType onto one of these, and
 * getPreferred picks native whenever it is loaded.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.ModuleConfig;
import com.rsa.crypto.ncm.NativeModuleLoader;

public class FipsProviders {


    /**
     * The cached native configuration; set once by getNative and reused.
     */
    private static ModuleConfig instance;

    private static final String LOAD_ERROR = "Problem loading Module.";

    /**
     * Compared by identity, which DeviceType's readResolve keeps valid; null or any other value
     * falls back to getPreferred.
     */
    public static ModuleConfig forDevice(DeviceType device) {
        if (device == DeviceType.JAVA) {
            return getJava();
        }
        if (device == DeviceType.NATIVE || device == DeviceType.PKCS11) {
            return getNative();
        }
        return getPreferred();
    }

    public static boolean isNativeAvailable() {
        return FipsConfig.isModuleLoaded();
    }


    public static ModuleConfig getPreferred() {
        if (FipsConfig.isNativeLoaded()) {
            return getNative();
        } else {
            return getJava();
        }
    }

    public static synchronized ModuleConfig getJava() {
        return FipsConfig.getModuleConfig();
    }

    public static synchronized ModuleConfig getNative() {
        if (!FipsConfig.isNativeLoaded()) {
            throw new Error("Native not available");
        }
        if (instance == null) {
            instance = loadNative();
            // The default entropy source is installed only when the native module is first loaded;
            // RandomSourceHolder may replace it later.
            instance.setEntropySource(EntropySourceFactory.getDefault());
        }
        return instance;
    }


    private static ModuleConfig loadNative() {
        int level = FipsConfig.getSecurityLevel();
        // Compliant mode loads at the configured security level; otherwise the level-free loader
        // is used.
        ModuleConfig config = FipsConfig.isFips140Compliant() ? NativeModuleLoader
                .load(level) : NativeModuleLoader.load();
        // Requires an exact match between the loaded module's version and the configured FIPS
        // version.
        if (config.getVersionDouble() != FipsConfig.getFipsVersion()) {
            throw new Error(LOAD_ERROR + " NCM has the wrong version.");
        }
        return config;
    }
}
