package com.rsa.securidlib.android.logging;

import android.util.Log;

/**
 * Debug log of the token import checks.
 */
public final class Logger {
    private static final String TAG = "securidlib";
    /**
     * A single instance is made at class load, and the private constructor stops others from being
     * made.
     */
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void trace(String message) {
        Log.v(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
