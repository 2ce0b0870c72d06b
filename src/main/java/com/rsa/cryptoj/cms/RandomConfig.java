package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;

public class RandomConfig {
    private static SecureRandom random;
    private static CryptoModule module;

    /**
     * Returns the shared SecureRandom, creating it on first use with the current
     * context and its default module.
     *
     * @return SecureRandom the shared SecureRandom implementation.
     */
    public static SecureRandom getSecureRandom() {
        initialize(null);
        return random;
    }

    /**
     * Lazy loads SecureRandom storing it statically.  The default module is also initialized
     * and stored statically for general use.
     *
     * @return a SecureRandom implementation
     */
    public static SecureRandom getSecureRandomFor(FipsContextState context) {
        initialize(context);
        return random;
    }

    /**
     * Returns the module used to create the shared SecureRandom, initializing both
     * on first use.
     */
    public static CryptoModule getCryptoModule(FipsContextState context) {
        initialize(context);
        return module;
    }

    /**
     * Synchronized so only one thread builds the generator. Once random is set, later calls ignore
     * their context, so the first caller's context picks the module for everyone.
     */
    private static synchronized void initialize(FipsContextState context) {
        if (random == null) {
            CryptoModule cryptoModule =
                    ModuleFactory.getDefaultModule(context == null ? ContextFactory.getCurrent() : context);
            String algorithm = FipsConfig.getDefaultRandomAlgorithm();
            SecureRandom baseRandom = cryptoModule.newSecureRandom(algorithm);
            byte[] personalization = ByteConverter.buildPersonalizationString((byte[]) null);

            SecureRandom wrapped = null;
            // FIPS186Random is wrapped without a personalization string. Any other algorithm gets
            // one through its algorithm parameters.
            if ("FIPS186Random".equals(algorithm)) {
                wrapped = ByteConverter.Fips186RandomWrapper.wrap(baseRandom);
            } else {
                wrapped = ByteConverter.RandomWrapper.wrap(baseRandom);
                AlgInputParams params = cryptoModule.newAlgInputParams();
                params.set("personalizationString", personalization);
                try {
                    wrapped.setAlgorithmParams(params);
                } catch (InvalidAlgorithmParameterException e) {
                    // the generator is used without a personalization string
                }
            }
            // Set only after the wrapper is fully configured. Because readers go through this
            // synchronized method, they never see a half-built generator.
            random = wrapped;
            module = cryptoModule;
        }
    }
}
