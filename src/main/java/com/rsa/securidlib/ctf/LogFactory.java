package com.rsa.securidlib.ctf;

import android.util.Log;

/**
 * The library's debug log. Messages go to the Android log under the application tag plus an
 * optional suffix; byte arrays are logged in hex only at verbose level.
 */
public final class LogFactory {
    /**
     * This is the only instance, so its tag suffix applies to every caller.
     */
    private static final LogFactory INSTANCE = new LogFactory();
    private static String applicationTag = "securidlib";
    private static boolean longDescriptionAllowed = false;
    private String tagSuffix = "";

    private LogFactory() {
    }

    public static LogFactory getInstance() {
        return INSTANCE;
    }

    public static void setApplicationTag(String tag) {
        // The tag is static, so this changes the tag of all logging at once.
        applicationTag = tag;
    }

    /** Whether token descriptions longer than 32 characters are kept whole. */
    public static boolean isLongDescriptionAllowed() {
        return longDescriptionAllowed;
    }

    public void setTagSuffix(String suffix) {
        this.tagSuffix = (suffix == null) ? "" : suffix;
    }

    private String tag() {
        return applicationTag + tagSuffix;
    }

    public void log(String message) {
        // String.valueOf turns a null message into "null", since Android Log rejects a null
        // message.
        Log.i(tag(), String.valueOf(message));
    }

    public void debug(String message) {
        Log.d(tag(), String.valueOf(message));
    }

    public void logBytes(byte[] data) {
        // Checked before the hex is built, so large arrays cost nothing when verbose is off.
        if (data != null && Log.isLoggable(tag(), Log.VERBOSE)) {
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data) {
                // Masks to 0..255 so each byte is two digits: -1 gives "FF".
                sb.append(String.format("%02X", b & 0xFF));
            }
            Log.v(tag(), sb.toString());
        }
    }
}
