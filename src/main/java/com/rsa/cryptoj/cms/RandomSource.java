/*
 * Adapts a JCA SecureRandom to the library's SecureRandom interface, passing generation and
 * seeding to the wrapped instance. The parameter, self-test and cleanup methods do nothing.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

public class RandomSource implements SecureRandom {
    /**
     * Wrapped JCA SecureRandom.
     */
    protected final java.security.SecureRandom random;

    protected RandomSource(java.security.SecureRandom random) {
        this.random = random;
    }

    public static SecureRandom wrapOrDefault(java.security.SecureRandom jcaRandom, FipsContextState context) {
        // A null JCA generator falls back to the shared generator for the context.
        if (jcaRandom == null) {
            return RandomConfig.getSecureRandomFor(context);
        } else {
            return new RandomSource(jcaRandom);
        }
    }

    public void autoseed() {
        // JCA setSeed adds to the existing seed rather than replacing it.
        random.setSeed(System.nanoTime());
    }

    public void clearSensitiveData() {
    }

    @Override
    public CryptoModule getCryptoModule() {
        return null;
    }

    public SecureRandom newInstance() {
        // Returns this same instance rather than a new one.
        return random == null ? null : this;
    }

    public void nextBytes(byte[] rBytes) {
        random.nextBytes(rBytes);
    }

    public void nextBytes(byte[] rBytes, int offset, int len) {
        // Generates len bytes into a temporary array, then copies them into rBytes starting at
        // offset.
        byte[] temp = new byte[len];
        random.nextBytes(temp);
        System.arraycopy(temp, 0, rBytes, offset, len);
    }

    public void selfTest() {
    }

    public void setAlgorithmParams(AlgorithmParams params) {
    }

    public void setOperationalParameters(AlgorithmParams params) {
    }

    public void setSeed(byte[] seed) {
        random.setSeed(seed);
    }
}
