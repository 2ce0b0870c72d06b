/*
 * Looks up a ServiceFactory by service type and case-insensitive algorithm name in a map built
 * once from the algorithm registry. Each public method casts the created object to the engine type
 * it returns. Aliases map to the same factory as the main name. A missing entry gives
 * NoSuchAlgorithmException, while an InvalidAlgorithmParameterException from a factory becomes an
 * unchecked SecurityException. Only the secure-random helpers wrap their engine, in a SecureRandom
 * that forwards calls to it.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherSpi;

/**
 * Instantiates new cryptographic service instances based on the algorithm name.
 */
public class ServiceFactories {
    /**
     * Built during class initialisation from the registry's contents at that moment. Entries added
     * to the registry later are not seen.
     */
    private static final Map<String,ServiceFactory> factories = buildFactoryMap();

    public static MessageDigestEngine newMessageDigest(String algorithm,
            FipsContextState params, List<DeviceType> options) throws NoSuchAlgorithmException {

        // Only the key-factory lookups pass a module. The other lookups pass null.
        return (MessageDigestEngine) createService("MessageDigest", algorithm, null, params, options, null);
    }

    public static SecretKeyFactoryEngine newSecretKeyFactory(String algorithm,
            FipsContextState params, List<DeviceType> options, CryptoModule module)
            throws NoSuchAlgorithmException {
        return (SecretKeyFactoryEngine) createService("SecretKeyFactory", algorithm, null, params, options, module);
    }


    public static KeyFactoryBase newKeyFactory(String algorithm,
            FipsContextState params, List<DeviceType> options, CryptoModule module) throws NoSuchAlgorithmException {
        return (KeyFactoryBase) createService("KeyFactory", algorithm, null, params, options, module);
    }

    public static SecureRandom newSecureRandom(FipsContextState params)  {
        try {
            // The default generator is always built over all device types, with the context's
            // entropy and nonce sources passed as the constructor parameter. A missing algorithm
            // is reported as an unchecked SecurityException, so this method declares no checked
            // exception.
            return new WrappedSecureRandom("DefaultRandom", (RandomSpi) createService("SecureRandom", "DefaultRandom",
                    new RandomSpi.SeedParams(
                            ModuleRandomUtil.getEntropySource(params),
                            ModuleRandomUtil.getNonceSource(params)), params, ProviderServices.allServices, null));
        }
        catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e);
        }
    }

    public static SignatureEngine newSignature(String algorithm,
            FipsContextState params, List<DeviceType> options) throws NoSuchAlgorithmException {
        return (SignatureEngine) createService("Signature", algorithm, null, params, options, null);
    }

    public static RandomSpi newSecureRandomEngine(String algorithm,
            FipsContextState params, List<DeviceType> options) throws NoSuchAlgorithmException
    {
        return (RandomSpi) createService("SecureRandom", algorithm, null, params, options, null);
    }

    public static SecureRandom newSecureRandomWrapper(String algorithm,
            FipsContextState params, List<DeviceType> options) throws NoSuchAlgorithmException
    {
        return new WrappedSecureRandom(algorithm, newSecureRandomEngine(algorithm, params, options));
    }

    public static MacEngine newMac(String algorithm, FipsContextState params,
            List<DeviceType> options) throws NoSuchAlgorithmException {
        return (MacEngine) createService("Mac", algorithm, null, params, options, null);
    }

    public static DhEcKeyAgreement newKeyAgreement(String algorithm, FipsContextState params, List<DeviceType> options) throws NoSuchAlgorithmException {
        // The cast throws ClassCastException if the registered KeyAgreement factory returns
        // anything other than a DhEcKeyAgreement.
        return (DhEcKeyAgreement) createService("KeyAgreement", algorithm, null, params, options, null);
    }

    public static KeyGeneratorEngine newKeyGenerator(String algorithm, FipsContextState params, List<DeviceType> options) throws NoSuchAlgorithmException {
        return (KeyGeneratorEngine) createService("KeyGenerator", algorithm, null, params, options, null);
    }

    public static CipherSpi newCipher(String algorithm,
            FipsContextState params, List<DeviceType> options) throws NoSuchAlgorithmException {
        return (CipherSpi) createService("Cipher", algorithm, null, params, options, null);
    }

    private static Object createService(String serviceType, String algorithmName,
            Object constructorParam, FipsContextState params, List<DeviceType> options,
            CryptoModule module) throws NoSuchAlgorithmException {
        // A null type or name fails early. A null name would otherwise throw NullPointerException
        // in serviceKey.
        if (serviceType == null || algorithmName == null) {
            throw new NoSuchAlgorithmException("Unsupported algorithm " + algorithmName);
        }

        ServiceFactory serviceFactory = factories.get(serviceKey(serviceType, algorithmName));

        if (serviceFactory != null) {
            try {
                // Parameter errors from the factory become unchecked here, whereas
                // CryptoServiceBinding maps them to NoSuchAlgorithmException.
                return serviceFactory.create(constructorParam, params, options, module);
            }
            catch (InvalidAlgorithmParameterException e) {
                throw new SecurityException(e);
            }
        }
        throw new NoSuchAlgorithmException("Unsupported algorithm " + algorithmName);
    }

    private static String serviceKey(String serviceType, String algorithmName) {
        // Only the name is lower-cased, so the type must match exactly. For example, "Cipher" with
        // "AES" gives the key Cipher:aes, which "aes" and "Aes" also reach.
        return serviceType + ":" + algorithmName.toLowerCase();
    }

    private static Map<String,ServiceFactory> buildFactoryMap() {
        Map<String,ServiceFactory> retval = new HashMap<String,ServiceFactory>();
        for (ServiceEntry entry: AlgorithmRegistry.getServices()) {
            // When two entries produce the same type and name or alias, the later one replaces the
            // earlier, since HashMap.put overwrites.
            retval.put(serviceKey(entry.getServiceType(), entry.getAlgorithmName()),
                    entry.getFactory());
            if (entry.getAliases() != null) {
                for (int i = 0; i < entry.getAliases().length; ++i) {
                    retval.put(serviceKey(entry.getServiceType(), entry.getAliases()[i]),
                            entry.getFactory());
                }
            }
        }
        return retval;
    }

    /**
     * Overrides generateSeed, nextBytes, setSeed(byte[]) and getAlgorithm so they reach the
     * wrapped RandomSpi. Other SecureRandom methods are inherited.
     */
    public static class WrappedSecureRandom extends SecureRandom {
        private static final long serialVersionUID = 1L;

        private final String algorithmName;
        private final RandomSpi engine;

        public WrappedSecureRandom(String algorithmName, RandomSpi engine) {
            this.algorithmName = algorithmName;
            this.engine = engine;
        }

        public byte[] generateSeed(int numBytes) {
            return engine.engineGenerateSeed(numBytes);
        }

        public String getAlgorithm() {
            return algorithmName;
        }

        /**
         * nextBytes and setSeed are synchronized on the wrapper, so their calls on one engine do
         * not interleave. generateSeed is not synchronized.
         */
        public synchronized void nextBytes(byte[] result) {
            engine.engineNextBytes(result);
        }

        public synchronized void setSeed(byte[] seed) {
            engine.engineSetSeed(seed);
        }
    }
}
