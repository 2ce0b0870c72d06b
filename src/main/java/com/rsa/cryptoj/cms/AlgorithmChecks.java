/*
 * Static helpers that validate '/'-separated algorithm name parts and build error text. Part 0 is
 * the algorithm itself, so the count checks compare against the whole array length while the
 * parameter checks compare against length minus one. Count failures raise
 * JSAFE_UnimplementedException and parameter failures JSAFE_InvalidParameterException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class AlgorithmChecks {

    /**
     * A single value prints alone; otherwise every value but the last is followed by ", ", and the
     * last comes after " or ", so {1, 2} becomes "1,  or 2".
     */
    private static String formatAlternatives(int[] alternatives) {
        if (alternatives.length == 1) {
            return "" + alternatives[0];
        }

        StringBuffer b = new StringBuffer();
        int i;

        for (i = 0; i < alternatives.length - 1; i++) {
            b.append(alternatives[i]);
            b.append(", ");
        }

        b.append(" or ");
        b.append(alternatives[i]);
        return b.toString();
    }

    /**
     * Empty input gives "" because the final append is skipped when i equals the length;
     * {"A","B","C"} gives "A/B/C".
     */
    public static String join(String[] names) {
        StringBuffer b = new StringBuffer();

        int i;

        for (i = 0; i < names.length - 1; i++) {
            b.append(names[i]);
            b.append("/");
        }

        if (i < names.length) {
            b.append(names[i]);
        }

        return b.toString();
    }

    public final static void checkCount(int expectedCount, String[] names) throws JSAFE_UnimplementedException {
        if (expectedCount != names.length) {
            throw new JSAFE_UnimplementedException("Algorithm not supported: " + join(names));
        }
    }

    public final static void checkNameMatch(String expectedName, String actualName) throws JSAFE_UnimplementedException {
        if (!expectedName.equalsIgnoreCase(actualName)) {
            throw new JSAFE_UnimplementedException("Algorithm not supported: " + actualName);
        }
    }

    public final static void checkCountOneOf(int[] expectedCounts, String[] names) throws JSAFE_UnimplementedException {
        for (int i = 0; i < expectedCounts.length; i++) {
            if (names.length == expectedCounts[i]) {
                return;
            }
        }

        throw new JSAFE_UnimplementedException("Algorithm not supported: " + join(names));
    }

    public final static void checkParamCount(int expectedCount, String[] names) throws JSAFE_InvalidParameterException {
        // E.g. {"PKIXPBE","1000"} holds one parameter after the name, so checkParamCount(1, ...)
        // passes.
        if (expectedCount != names.length - 1) {
            throw new JSAFE_InvalidParameterException("Incorrect number of parameters: expected " + expectedCount);
        }
    }

    public final static void checkParamCountOneOf(int[] expectedCounts, String[] names) throws JSAFE_InvalidParameterException {
        for (int i = 0; i < expectedCounts.length; i++) {
            // Returns on the first listed count that matches; an empty list always throws.
            if ((names.length - 1) == expectedCounts[i]) {
                return;
            }
        }

        throw new JSAFE_InvalidParameterException("Incorrect number of parameters: expected " + formatAlternatives(expectedCounts));
    }

}
