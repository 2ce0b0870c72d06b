package com.rsa.ctkip.protocol.util;

import android.util.Base64;

/**
 * Base64 for the binary elements of CT-KIP messages.
 */
public final class CryptoUtil {
    private CryptoUtil() {
    }

    /** Decodes standard Base64; line breaks are skipped. Returns null for malformed text. */
    public static byte[] decodeBase64(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Callers must check for null, because malformed input does not throw from here.
            return null;
        }
    }

    /** Encodes with the given android.util.Base64 flags. */
    public static String encodeBase64(byte[] data, int flags) {
        // The flags decide wrapping and padding, e.g. Base64.NO_WRAP for a single line.
        return Base64.encodeToString(data, flags);
    }
}
