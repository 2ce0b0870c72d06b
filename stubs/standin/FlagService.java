/*
 * Stand-in for the LaunchDarkly flag service that the LaunchDarkly Android SDK streams flags from; the
 * real service can't be had. It holds the flag values of each environment (by mobile key), as an
 * admin sets them in the service's console (set), and streams every change to the clients of that
 * environment (the all-flags listeners the LDClient stand-in registers).
 */
package standin;

import com.launchdarkly.sdk.LDValue;
import com.launchdarkly.sdk.android.LDAllFlagsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlagService {
    private static final Map<String, Map<String, LDValue>> FLAGS = new ConcurrentHashMap<>();
    private static final Map<String, List<LDAllFlagsListener>> LISTENERS = new ConcurrentHashMap<>();

    private FlagService() {}

    /** The admin sets a flag in an environment; its clients are told at once. */
    public static void set(String mobileKey, String flagKey, LDValue value) {
        FLAGS.computeIfAbsent(mobileKey, k -> new ConcurrentHashMap<>()).put(flagKey, value);
        for (LDAllFlagsListener l : LISTENERS.getOrDefault(mobileKey, Collections.emptyList())) {
            l.onChange(Collections.singletonList(flagKey));
        }
    }

    /** The flags of an environment, as a client fetches them. */
    public static Map<String, LDValue> flags(String mobileKey) {
        return new HashMap<>(FLAGS.getOrDefault(mobileKey, Collections.emptyMap()));
    }

    /** A client subscribes to the stream of its environment. */
    public static void subscribe(String mobileKey, LDAllFlagsListener listener) {
        LISTENERS.computeIfAbsent(mobileKey, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Forgets every flag and subscriber (each test starts a fresh app). */
    public static void reset() {
        FLAGS.clear();
        LISTENERS.clear();
    }
}
