// Stand-in for the LaunchDarkly Android client SDK (com.launchdarkly:launchdarkly-android-client-sdk),
// which no registry here serves. Each client reads the flags of its environment (its mobile key) from
// the flag service's stand-in (standin.FlagService), and its all-flags listeners get that service's
// changes; a flag the service does not hold reads as absent, so callers get their defaults. Only the
// members the app calls are here.
package com.launchdarkly.sdk.android;

import android.app.Application;

import com.launchdarkly.sdk.LDContext;
import com.launchdarkly.sdk.LDValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class LDClient {
    private static LDClient primary;
    private static final Map<String, LDClient> byMobileKey = new HashMap<>();

    private final String mobileKey;
    private final LDContext context;
    private final List<LDStatusListener> statusListeners = new ArrayList<>();

    private LDClient(String mobileKey, LDContext context) {
        this.mobileKey = mobileKey;
        this.context = context;
    }

    /** Creates the client for the config's mobile key and one for each secondary key. */
    public static synchronized Future<LDClient> init(Application application, LDConfig config, LDContext context) {
        // A second init replaces the clients here, whereas the SDK returns its existing instance.
        primary = new LDClient(config.mobileKey, context);
        byMobileKey.clear();
        for (String name : config.secondaryMobileKeys.keySet()) {
            byMobileKey.put(name, new LDClient(config.secondaryMobileKeys.get(name), context));
        }
        return CompletableFuture.completedFuture(primary);
    }

    public static synchronized LDClient get() {
        if (primary == null) throw new IllegalStateException("LDClient.init has not run");
        return primary;
    }

    public static synchronized LDClient getForMobileKey(String environmentName) {
        LDClient c = byMobileKey.get(environmentName);
        if (c == null) throw new IllegalArgumentException("no secondary mobile key for " + environmentName);
        return c;
    }

    public boolean isInitialized() {
        // Always true here, whereas the SDK reports whether flags have loaded.
        return true;
    }

    public synchronized Map<String, LDValue> allFlags() {
        return Collections.unmodifiableMap(standin.FlagService.flags(mobileKey));
    }

    public synchronized String stringVariation(String key, String defaultValue) {
        LDValue v = standin.FlagService.flags(mobileKey).get(key);
        return v != null && v.isString() ? v.stringValue() : defaultValue;
    }

    public synchronized void registerStatusListener(LDStatusListener listener) {
        // Listeners are stored but never called here.
        statusListeners.add(listener);
    }

    public synchronized void registerAllFlagsListener(LDAllFlagsListener listener) {
        standin.FlagService.subscribe(mobileKey, listener);
    }
}
