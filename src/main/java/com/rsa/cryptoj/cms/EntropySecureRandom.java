/*
 * Presents an EntropySource as a java.security.SecureRandom through a custom SPI. Both seed
 * requests and ordinary random bytes come straight from the source's generateSeed.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

class EntropySecureRandom extends SecureRandom {


    EntropySecureRandom(EntropySource source) {
        // The null second argument is the Provider.
        super(new EntropySpi(source), null);
    }

    static class EntropySpi extends SecureRandomSpi {

        private final EntropySource source;

        EntropySpi(EntropySource source) {
            this.source = source;

        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return source.generateSeed(numBytes);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            // Requests exactly bytes.length bytes and copies that many, so the source must return
            // at least that length.
            byte[] seed = source.generateSeed(bytes.length);
            System.arraycopy(seed, 0, bytes, 0, bytes.length);
        }

        @Override
        protected void engineSetSeed(byte[] bytes) {
        }

    }
}
