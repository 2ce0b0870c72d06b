/*
 * Holds the global SecureRandom and the EntropySource behind it, both defaulting to the factory's
 * entropy source. Replacing the random source also rebuilds the entropy source and pushes it into
 * the Java module and, when loaded, the native module.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

public final class RandomSourceHolder {


    private static EntropySource entropySource = EntropySourceFactory
            .getDefault();

    /**
     * Wraps the same entropy source, so both defaults draw from one source.
     */
    private static SecureRandom secureRandom = new EntropySecureRandom(
            entropySource);


    private RandomSourceHolder() {
    }


    public static synchronized SecureRandom getSecureRandom() {
        return secureRandom;
    }

    public static synchronized void setSecureRandom(SecureRandom randomSource,
                                                    boolean useNativeSeed) {
        // A null source is ignored and the current pair is kept.
        if (randomSource == null) {
            return;
        }

        secureRandom = randomSource;
        entropySource = new SecureRandomEntropySource(randomSource,
                useNativeSeed);
        FipsProviders.getJava().setEntropySource(entropySource);
        // Calling getNative here may first load the native module, which installs the default
        // source that the next line then overwrites.
        if (FipsConfig.isNativeLoaded()) {
            FipsProviders.getNative().setEntropySource(entropySource);
        }
    }
}
