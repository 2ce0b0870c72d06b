/*
 * Adapts a core asymmetric Cipher to the JCE CipherSpi contract. The constructor picks a
 * CryptoModule and subclasses build the Cipher and convert parameter specs. engineInit then loads
 * the JCE key into a module key, checks it for encrypt or wrap, and initializes the cipher. Update
 * and doFinal calls pass through to the cipher and rethrow its core exceptions as their JCE
 * counterparts. Wrap and unwrap run doFinal over a key encoding, and unwrap rebuilds the key
 * through a factory from the provider found for the config and module types.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base {@link CipherSpi} implementation for asymmetric ciphers backed by a {@link Cipher}.
 */
public abstract class AbstractRsaCipher extends CipherSpi {
    private static final String INVALID_KEY_MESSAGE = "Invalid key.";
    /**
     * Package-visible so RsaCipher reports null keys with the same message.
     */
    static final String NULL_KEY_MESSAGE = "Invalid key, was null";

    /**
     * Converted module key from the last load call; it stays null when KeyFactoryBase returned
     * none and the caller's handle key was used. It is wiped by zeroize and before each new load
     * in engineInit.
     */
    private Key loadedKey;

    /**
     * The Java Crypto core cipher object.
     */
    Cipher cipher;

    /**
     * A provider configuration for this cipher.
     */
    final ProviderConfig config;

    /**
     * Name passed to the module when the cipher is created; OaepCipher appends digest and MGF
     * names to it.
     */
    final String transformation;

    final List<ProviderMode> moduleTypes;

    /**
     * The corresponding Java Crypto core module.
     */
    CryptoModule module;

    public AbstractRsaCipher(String transformation, ProviderConfig config, List<ProviderMode> moduleTypes) {
        this.config = config;
        this.transformation = transformation;
        this.moduleTypes = moduleTypes;

        // Module lookup happens only for a non-null list, so a null list leaves module null until
        // a subclass sets it.
        if (this.moduleTypes != null) {
            this.module = ModuleFactory.getFirstAvailableModule(config, moduleTypes);
        }
    }

    /**
     * Called first in engineInit, before prepare and before module is read, so an implementation
     * may create the cipher and module here.
     */
    protected abstract AlgInputParams toAlgInputParams(AlgorithmParameterSpec parameterSpec)
            throws InvalidAlgorithmParameterException;

    PrivateKey loadPrivateKey(java.security.PrivateKey key) throws InvalidKeyException {
        this.loadedKey = KeyFactoryBase.fromPrivateKey(key, getAlgorithmName(), module);
        // With no converted key, the argument is treated as a PrivateKeyHandle and its wrapped
        // core key is returned, while loadedKey stays null.
        return loadedKey == null ? ((PrivateKeyHandle) key).getKey() : (PrivateKey) loadedKey;
    }

    PublicKey loadPublicKey(java.security.PublicKey key) throws InvalidKeyException {
        this.loadedKey = KeyFactoryBase.fromPublicKey(key, getAlgorithmName(), module);
        // Same fallback as loadPrivateKey, through PublicKeyHandle.
        return loadedKey == null ? ((PublicKeyHandle) key).getKey() : (PublicKey) loadedKey;
    }

    protected abstract AlgorithmParameterSpec toParameterSpec(AlgorithmParameters engineParameters)
            throws InvalidAlgorithmParameterException;


    /**
     * Runs before the cipher is used in engineInit and the base engineGetBlockSize; module must be
     * set after it, since engineInit reads the device type next.
     */
    abstract void prepare();


    /**
     * Called only on the public-key path of engineInit; the base ignores it.
     */
    protected void setRandom(SecureRandom random) {
    }

    abstract String getAlgorithmName();

    /**
     * Zeroes out the sensitive data held by the cipher and the loaded key.
     */
    public void zeroize() {
        Cleanup.SecretWiper.clearSensitive(cipher);
        Cleanup.SecretWiper.clearSensitive(loadedKey);
    }

    @Override
    public int engineDoFinal(byte[] byteArray, int offset, int length, byte[] byteArray2, int offset2)
            throws BadPaddingException, IllegalBlockSizeException {
        try {
            // Writes into byteArray2 from offset2 and returns the written count; core exceptions
            // keep their message.
            return cipher.doFinal(byteArray, offset, length, byteArray2, offset2);
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (com.rsa.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        }
    }

    @Override
    public byte[] engineDoFinal(byte[] byteArray, int offset, int length)
            throws BadPaddingException, IllegalBlockSizeException {
        int outputSize = cipher.getOutputSize(length);

        // A -1 size is rejected as an invalid length before any output buffer is allocated.
        if (outputSize == -1) {
            throw new IllegalBlockSizeException("Invalid input data length.");
        }

        byte[] output = new byte[outputSize];

        try {
            // The buffer is sized to getOutputSize, then ByteArrays.truncate gets the count
            // doFinal reports together with that buffer.
            return ByteArrays.truncate(cipher.doFinal(byteArray, offset, length, output, 0), output);
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (com.rsa.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // prepare runs first so a subclass can finish setup before the block size is read.
        prepare();

        return cipher.getBlockSize();
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    public abstract int engineGetKeySize(java.security.Key key) throws InvalidKeyException;

    @Override
    public int engineGetOutputSize(int inputLen) {
        // Returns the cipher's value unchecked, including the -1 that engineDoFinal treats as an
        // invalid length.
        return cipher.getOutputSize(inputLen);
    }

    @Override
    public void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        engineInit(opmode, key, toParameterSpec(params), random);
    }

    @Override
    public void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            // A null spec lets the subclass apply its default; parameter errors become
            // InvalidKeyException because this overload declares only that.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    public void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec algorithmParameterSpec,
            java.security.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // This spec wipes state and returns without checking the key or initializing the cipher.
        if (algorithmParameterSpec instanceof KeyAgreementParams) {
            // This spec only clears the cipher state.
            zeroize();
            return;
        }

        if (key == null) {
            throw new InvalidKeyException(INVALID_KEY_MESSAGE);
        }

        // Encrypt and wrap modes (1 and 3) map to 1, all others to 2.
        int cipherMode = opmode == 1 || opmode == 3 ? 1 : 2;
        Key alternateKey;
        SecureRandom secureRandom = null;

        try {
            // Order matters: OaepCipher creates its cipher and module inside toAlgInputParams, and
            // module is dereferenced two lines below.
            AlgInputParams aip = toAlgInputParams(algorithmParameterSpec);
            prepare();
            // Only non-JAVA device types get a random built from the caller's source and config; a
            // JAVA module is initialized with a null random.
            if (!module.getDeviceType().equals(ProviderMode.JAVA.toString())) {
                secureRandom = RandomSource.create(random, config);
            }

            // The previous converted key is wiped before a new load replaces loadedKey.
            Cleanup.SecretWiper.clearSensitive(this.loadedKey);

            if (key instanceof java.security.PublicKey) {
                PublicKey publicKey = loadPublicKey((java.security.PublicKey) key);
                alternateKey = publicKey;

                // Only encrypt and wrap (cipherMode 1) run KeyChecker on the key; decrypt and
                // unwrap skip it.
                if (cipherMode == 1) {
                    KeyChecker.check(3, this.module, publicKey);
                }

                setRandom(secureRandom);
            } else if (key instanceof java.security.PrivateKey) {
                PrivateKey privateKey = loadPrivateKey((java.security.PrivateKey) key);
                alternateKey = privateKey;

                if (cipherMode == 1) {
                    KeyChecker.check(3, this.module, privateKey);
                }
            } else {
                throw new InvalidKeyException(INVALID_KEY_MESSAGE);
            }

            // Other exceptions propagate unchanged.
            cipher.init(cipherMode, alternateKey, aip, secureRandom);
        } catch (com.rsa.crypto.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    @Override
    protected java.security.Key engineUnwrap(byte[] encoded, String algorithm, int keyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (encoded == null || encoded.length == 0) {
            throw new InvalidKeyException("Wrapped key is null.");
        }

        byte[] clearKey;

        try {
            // Decrypts using the current init state; padding and length failures become
            // InvalidKeyException, which unwrap can declare.
            clearKey = engineDoFinal(encoded, 0, encoded.length);
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        }

        Provider provider = com.rsa.jsafe.provider.ProviderLookup.getProvider(config, this.moduleTypes);

        // Key type 3 is a secret key, 1 a public key, anything else a private key.
        if (keyType == 3) {
            SecretKeyFactory secretKeyFactory;
            try {
                // If the provider has no factory for the algorithm or rejects the spec, a plain
                // SecretKeySpec over the decrypted bytes is returned instead.
                secretKeyFactory = SecretKeyFactory.getInstance(algorithm, provider);
                return secretKeyFactory.generateSecret(new SecretKeySpec(clearKey, algorithm));
            } catch (NoSuchAlgorithmException e) {
                return new SecretKeySpec(clearKey, algorithm);
            } catch (InvalidKeySpecException e) {
                return new SecretKeySpec(clearKey, algorithm);
            }
        } else {
            KeyFactory keyFactory;
            try {
                // Public keys are decoded as X.509 encodings and private keys as PKCS #8; a
                // rejected spec is rethrown as NoSuchAlgorithmException.
                keyFactory = KeyFactory.getInstance(algorithm, provider);
                if (keyType == 1) {
                    return keyFactory.generatePublic(new X509EncodedKeySpec(clearKey));
                } else {
                    return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(clearKey));
                }
            } catch (InvalidKeySpecException e) {
                throw new NoSuchAlgorithmException(e.getMessage());
            }
        }
    }

    @Override
    public int engineUpdate(byte[] byteArray, int offset, int offset2, byte[] byteArray2, int offset3) {
        try {
            // offset2 is the input length and byteArray2 with offset3 the output; core errors
            // become IllegalStateException since engineUpdate declares no checked exceptions.
            return cipher.update(byteArray, offset, offset2, byteArray2, offset3);
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] engineUpdate(byte[] byteArray, int offset, int offset2) {
        try {
            // The output buffer is sized for offset2 input bytes, and the written count goes to
            // ByteArrays.truncate.
            byte[] output = new byte[cipher.getOutputSize(offset2)];
            return ByteArrays.truncate(cipher.update(byteArray, offset, offset2, output, 0), output);
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] engineWrap(java.security.Key key) throws InvalidKeyException, IllegalBlockSizeException {
        if (key == null) {
            throw new InvalidKeyException(NULL_KEY_MESSAGE);
        }

        byte[] encoded;

        try {
            encoded = key.getEncoded();

            if (encoded == null) {
                throw new InvalidKeyException("Encoded key data is null.");
            }

            // The whole encoding is encrypted in one doFinal call, so it must fit the cipher's
            // input limit.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            // A padding failure is reported as IllegalBlockSizeException, the cipher exception
            // engineWrap declares, with the original message kept.
            throw new IllegalBlockSizeException("The padding is invalid: " + e.getMessage());
        }
    }
}
