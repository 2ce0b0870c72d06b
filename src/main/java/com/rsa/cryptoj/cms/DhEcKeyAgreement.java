/*
 * Adapts a toolkit KeyAgreement engine to the JCE KeyAgreementSpi contract for the DH and EC
 * subclasses. engineInit converts the JCE private key to a toolkit key, lets the subclass check
 * any parameter spec against it, records the key's domain parameters and initialises the engine.
 * engineDoPhase converts each peer public key, rejects it unless its domain parameters match the
 * recorded ones, and runs the engine phase. The engineGenerateSecret variants then read the secret
 * from the engine. Each key conversion overwrites lastKey, and lastKey is the only converted key
 * that the wipe calls reach.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract implementation of Diffie-Hellman like key agreement (DH and ECDH).
 * This class maps JCE keys to toolkit keys and provides the domain
 * parameter checks for the supported algorithms.
 */
public abstract class DhEcKeyAgreement extends KeyAgreementSpi implements Serializable {
    /**
     * Algorithm name for which engineGenerateSecret(String) returns the raw secret directly,
     * without a key factory.
     */
    private static final String TLS_PREMASTER_ALG = "TlsPremasterSecret";
    private static final String BAD_ALG_MSG = "Cannot build a secret key of algorithm ";

    /**
     * Toolkit engine that performs the agreement. Subclasses may read it, and wipeKeys clears it.
     */
    protected final KeyAgreement engine;
    private final CryptoModule module;
    /**
     * Domain parameters of the initialising private key. If doPhase runs before anything set them,
     * they come from the first peer key. Every later peer key must match them.
     */
    protected DomainParams domainParams;
    private final FipsContextState config;
    private final List<DeviceType> options;
    private Key lastKey;       // used to track keys to clear

    public DhEcKeyAgreement(String algorithm,
            FipsContextState params, List<DeviceType> options) {
        // One-element array used as an out parameter. The factory stores the engine's module in
        // slot 0, and later key conversions use that module.
        CryptoModule[] wrapper = new CryptoModule[1];
        this.engine = KeyAgreementFactory.createKeyAgreement(algorithm, params, options, wrapper);
        this.module = wrapper[0];
        this.config = params;
        this.options = options;
    }

    /**
     * Reads domain parameters from DH or EC toolkit keys. Any other key type, or null, yields
     * null, which domainParamsMatch then treats as a mismatch.
     */
    private DomainParams extractParams(Key key) {
        if (key instanceof PrivateKey) {
             if (key instanceof DHPrivateKey) {
                return ((DHPrivateKey) key).getParams();
            } else if (key instanceof ECPrivateKey) {
                return ((ECPrivateKey) key).getParams();
            }
        } else if (key instanceof PublicKey) {
            if (key instanceof DHPublicKey) {
                return ((DHPublicKey) key).getParams();
            } else if (key instanceof ECPublicKey){
                return ((ECPublicKey) key).getParams();
            }
        }
        return null;
    }

    PrivateKey toPrivateKey(java.security.PrivateKey key) throws InvalidKeyException {
        // When KeyFactoryBase returns null, the input is cast to PrivateKeyHandle and its wrapped
        // key is used. lastKey then stays null, so the handle's key is never wiped here.
        lastKey = KeyFactoryBase.fromPrivateKey(key, algorithmName(), module);
        return lastKey == null ? ((PrivateKeyHandle) key).getKey() : (PrivateKey) lastKey;
    }

    PublicKey toPublicKey(Key key) {
        // Casts the engine's doPhase result. A null result passes through as null.
        return (PublicKey) key;
    }

    PublicKey convertPublicKey(java.security.PublicKey key) throws InvalidKeyException {
        lastKey = KeyFactoryBase.fromPublicKey(key, algorithmName(), module);
        // Same fallback as toPrivateKey: a null conversion means the key is treated as a
        // PublicKeyHandle and lastKey stays null.
        return lastKey == null ? ((PublicKeyHandle) key).getKey() : (PublicKey) lastKey;
    }

    /**
     * Returns the name of the JSAFE algorithm supported by the engine.
     *
     * @return JSAFE algorithm name.
     */
    abstract String algorithmName();

    /**
     * Verify params of key agreement are consistent with the private key.
     *
     * @param spec
     *            specified algorithm parameters, null if not specified
     * @param key
     *            private key
     *
     * @throws InvalidKeyException if the specified key doesn't match.
     * @throws InvalidAlgorithmParameterException if the specified parameters are not supported.
     */
    abstract void checkParams(AlgorithmParameterSpec spec, PrivateKey key)
            throws InvalidAlgorithmParameterException, InvalidKeyException;

    /**
     * Determines if the given domain params match.
     *
     * @param spec1 first param spec.
     * @param spec2 second param spec.
     *
     * @return true if the param specs match.
     */
    protected boolean domainParamsMatch(DomainParams spec1, DomainParams spec2) {
        // PQG parameters are compared only with PQG, and EC only with EC. Mixed kinds, or null on
        // either side, return false.
        if (spec1 instanceof PQGParams && spec2 instanceof PQGParams) {
            return ParamsComparator.matches((PQGParams) spec1, (PQGParams) spec2);
        } else if (spec1 instanceof ECParams && spec2 instanceof ECParams) {
            return ParamsComparator.matches((ECParams) spec1, (ECParams) spec2);
        }
        return false;
    }

    void wipeKeys() {
        // Clears the engine state and the last converted key. Called when engineInit receives a
        // KeyAgreementParams spec.
        Sensitive.Wiper.clearSensitive(engine);
        Sensitive.Wiper.clearSensitive(lastKey);
    }

    @Override
    public java.security.Key engineDoPhase(java.security.Key key,
            boolean lastPhase) throws InvalidKeyException {

        // Also rejects null, since instanceof is false for null.
        if (!(key instanceof java.security.PublicKey)) {
            throw new InvalidKeyException(
                        "The given key was not an instance of PublicKey.");
        }

        try {
            PublicKey publicKey = convertPublicKey((java.security.PublicKey) key);
            // If no private key has set the domain parameters yet, the first peer key supplies
            // them, so its own check below always passes.
            if (domainParams == null) {
                domainParams = extractParams(publicKey);
            }

            if (!domainParamsMatch(domainParams, extractParams(publicKey))) {
                // The converted key is cleared before throwing because it never reaches the
                // engine.
                publicKey.clearSensitiveData();
                throw new java.security.InvalidKeyException(
                        "Given key does not match initialized key");
            }

            PublicKey intermediateKey = null;
            try {
                intermediateKey = toPublicKey(engine.doPhase(publicKey,
                        lastPhase));
            } finally {
                // A key made by the conversion above is held in lastKey and is wiped whether
                // doPhase succeeds or throws.
                Sensitive.Wiper.clearSensitive(lastKey);
            }

            // With no intermediate key, null is returned. Otherwise the key is wrapped back into a
            // JCE public key using the engine's module.
            if (intermediateKey != null) {
                return PublicKeyWrapper.wrap(algorithmName(), intermediateKey, module);
            } else {
                return null;
            }
        } catch (com.rsa.crypto.InvalidKeyException ike) {
            // Toolkit key errors become the JCE exception of the same name, keeping only the
            // message.
            throw new java.security.InvalidKeyException(ike.getMessage());
        }
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
            throws ShortBufferException {
        // Example: a 32-byte secret at offset 10 needs sharedSecret.length of at least 42. A
        // 40-byte buffer leaves 30 bytes and throws.
        byte[] generatedSecret = engineGenerateSecret();
        if (sharedSecret.length - offset < generatedSecret.length) {
            throw new ShortBufferException("buffer too small");
        }
        System.arraycopy(generatedSecret, 0, sharedSecret, offset,
                generatedSecret.length);
        // The temporary copy is zeroed after copying. The caller's buffer still holds the secret.
        Sensitive.Wiper.clear(generatedSecret);
        return generatedSecret.length;
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {

        if (algorithm == null) {
            throw new NoSuchAlgorithmException("null algorithm");
        }

        byte[] rawSecret = engineGenerateSecret();

        try {
            int keySize;
            KeySpec keySpec;
            SecretKeyFactoryEngine keyfact;
            // AES takes the largest standard key size the secret allows, using its leading bytes.
            // A 48-byte secret gives a 32-byte key, a 20-byte secret gives 16 bytes, and anything
            // under 16 bytes fails.
            if (algorithm.equalsIgnoreCase("AES")) {
                if (rawSecret.length >= (256/8)) {
                    keySize = 256/8;
                } else if (rawSecret.length >= (192/8)) {
                    keySize = 192/8;
                } else if (rawSecret.length >= (128/8)) {
                    keySize = 128/8;
                } else {
                    throw new InvalidKeyException(BAD_ALG_MSG + "AES");
                }
                keySpec = new SecretKeySpec(rawSecret, 0, keySize, "AES");
                keyfact = new AesSecretKeyFactory(config, options, null);
            } else if (algorithm.equalsIgnoreCase("DES")) {
                // DESKeySpec uses the first 8 bytes and throws InvalidKeyException if fewer are
                // available.
                keySpec = new DESKeySpec(rawSecret);
                keyfact = new DesSecretKeyFactory(config, options);
            } else if (algorithm.equalsIgnoreCase("DESede") || algorithm.equalsIgnoreCase("TripleDES")) {
                // DESede picks 24, 16 or 8 leading bytes in the same way. For example, a 20-byte
                // secret yields a 16-byte key.
                if (rawSecret.length >= (192/8)) {
                    keySize = 192/8;
                } else if (rawSecret.length >= (128/8)) {
                    keySize = 128/8;
                } else if (rawSecret.length >= (64/8)) {
                    keySize = 64/8;
                } else {
                    throw new InvalidKeyException(BAD_ALG_MSG + "DESede");
                }
                keySpec = new SecretKeySpec(rawSecret, 0, keySize, "DESede");
                keyfact = new DesEdeSecretKeyFactory(config, options);
            } else if (algorithm.equalsIgnoreCase("RC2")) {
                // RC2, RC4 and RC5 use the whole secret as key bytes.
                keySpec = new SecretKeySpec(rawSecret, "RC2");
                keyfact = new Rc2SecretKeyFactory(config, options);
            } else if (algorithm.equalsIgnoreCase("RC4")) {
                keySpec = new SecretKeySpec(rawSecret, "RC4");
                keyfact = new Rc4SecretKeyFactory(config, options);
            } else if (algorithm.equalsIgnoreCase("RC5")) {
                keySpec = new SecretKeySpec(rawSecret, "RC5");
                keyfact = new Rc5SecretKeyFactory(config, options);
            } else if (algorithm.equalsIgnoreCase(TLS_PREMASTER_ALG)) {
                // The TLS premaster secret is the full raw secret and skips the key factories.
                return new SecretKeySpec(rawSecret, TLS_PREMASTER_ALG);
            } else {
                throw new NoSuchAlgorithmException(BAD_ALG_MSG + algorithm);
            }
            // The chosen factory turns the spec into its own SecretKey. A spec it rejects surfaces
            // as InvalidKeyException in the catch below.
            return keyfact.engineGenerateSecret(keySpec);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(BAD_ALG_MSG + algorithm);
        }
    }

    /**
     * Returns the shared secret computed by the engine.
     */
    @Override
    public byte[] engineGenerateSecret() {
        // The other engineGenerateSecret overloads get their bytes through this call.
        return engine.getSecret();
    }

    @Override
    public void engineInit(java.security.Key k, SecureRandom secureRandom)
            throws InvalidKeyException {
        try {
            // Delegates with a null spec, so subclasses skip their parameter check. The declared
            // parameter exception is rethrown as InvalidKeyException with the same message.
            engineInit(k, null, secureRandom);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(java.security.Key key, AlgorithmParameterSpec spec,
            SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        // A KeyAgreementParams spec acts as a reset: keys and engine state are wiped and the key
        // argument is ignored.
        if (spec instanceof KeyAgreementParams) {
            wipeKeys();
            return;
        }

        if (!(key instanceof java.security.PrivateKey)) {
            throw new InvalidKeyException("The given key was not an instance of PrivateKey.");
        }

        // clear any previously converted key before converting the new one
        Sensitive.Wiper.clearSensitive(lastKey);
        // After a successful init the converted key stays in lastKey, so a later wipe reaches it.
        PrivateKey privateKey = toPrivateKey((java.security.PrivateKey) key);
        try {

            // The spec is checked before domainParams is overwritten or the engine is initialised.
            // A mismatching spec therefore leaves both untouched.
            checkParams(spec, privateKey);
            domainParams = extractParams(privateKey);
            engine.init(privateKey);
        } catch (com.rsa.crypto.InvalidKeyException ike) {
            // init failed so clear any keys created within this method
            Sensitive.Wiper.clearSensitive(lastKey);
            throw new java.security.InvalidKeyException(ike.getMessage());
        }
    }
}
