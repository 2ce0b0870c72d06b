package com.rsa.securidlib.android.logging;

/**
 * Provide a means to return current time.
 */
public class Clock {
    /**
     * Return the current time in millis.
     */
    public static long currentTimeMillis() {
        // Wall-clock time, so it can jump backwards when the device clock changes.
        return System.currentTimeMillis();
    }
}
