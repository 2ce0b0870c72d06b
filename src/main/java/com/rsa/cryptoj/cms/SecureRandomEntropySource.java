/*
 * Adapts a SecureRandom into an EntropySource. Each seed request is served either by the random's
 * generateSeed or by filling a fresh array with nextBytes, chosen by a flag fixed at construction.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

class SecureRandomEntropySource implements EntropySource {

    private final SecureRandom random;

    private final boolean useNativeSeed;


    /**
     * Stored only; the public constructor leaves both label and description null.
     */
    final String label;

    final String description;

    public SecureRandomEntropySource(SecureRandom random,
                                     boolean useNativeSeed) {
        this(random, useNativeSeed, null, null);
    }

    SecureRandomEntropySource(SecureRandom random,
                              boolean useNativeSeed,
                              String label,
                              String description) {
        this.random = random;
        this.useNativeSeed = useNativeSeed;
        this.label = label;
        this.description = description;
    }

    @Override
    public byte[] generateSeed(int numBytes) {
        // True uses SecureRandom.generateSeed; false uses nextBytes on a new array of numBytes.
        if (useNativeSeed) {
            return random.generateSeed(numBytes);
        }
        byte[] seed = new byte[numBytes];
        random.nextBytes(seed);
        return seed;
    }
}
