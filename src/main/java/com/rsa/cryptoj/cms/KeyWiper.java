/*
 * Extends SensitiveData and bundles null-safe zeroizing helpers. clearSensitive calls
 * clearSensitiveData only on a non-null object. The array overloads hand off to SecureArrays,
 * which skips null arrays and zero-fills the rest in place.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.SensitiveData;

/**
 * Sensitive data with helpers for zeroizing it.
 */
public interface KeyWiper extends SensitiveData {

    /**
     * Null-safe helpers that clear sensitive objects and arrays.
     */
    public static class Wiper {
        public static void clearSensitive(final SensitiveData victim) {
            if (victim != null)
                victim.clearSensitiveData();
        }

        public static void clear(final byte[] victim) {
            SecureArrays.clear(victim);
        }

        public static void clear(final char[] victim) {
            SecureArrays.clear(victim);
        }

        public static void clear(final int[] victim) {
            SecureArrays.clear(victim);
        }

        public static void clear(final long[] victim) {
            SecureArrays.clear(victim);
        }

        public static void clear(final short[] victim) {
            SecureArrays.clear(victim);
        }

        /**
         * Zeroes every row, skipping null ones; the outer array and its row references are left as
         * they were.
         */
        public static void clearAll(final byte[][] victim) {
            SecureArrays.clearAll(victim);
        }

    }
}
