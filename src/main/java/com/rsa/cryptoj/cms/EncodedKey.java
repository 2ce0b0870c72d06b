/*
 * Pairs an encoded key with its owning FipsContextState for use as a hash key: two instances are
 * equal only when they share the same owner object and hold byte-identical encodings.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;

public class EncodedKey {
    private final FipsContextState owner;
    private final byte[] encoded;
    private volatile int cachedHash;

    public EncodedKey(FipsContextState owner, byte[] encoded) {
        this.cachedHash = 0;
        this.owner = owner;
        this.encoded = encoded;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && EncodedKey.class == other.getClass()) {
            EncodedKey otherEncodedKey = (EncodedKey)other;
            return this.owner != otherEncodedKey.owner ? false : Arrays.equals(this.encoded, otherEncodedKey.encoded);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Computed lazily with 0 meaning not yet computed, so a hash that is actually 0 is
        // recomputed on each call; equal instances always get equal values.
        if (this.cachedHash == 0) {
            this.cachedHash = 17 * this.owner.hashCode() + Arrays.hashCode(this.encoded);
        }

        return this.cachedHash;
    }
}
