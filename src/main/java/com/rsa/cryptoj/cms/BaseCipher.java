/*
 * Adapts a provider symmetric Cipher to the JCE CipherSpi contract. It holds the shared state that
 * subclasses complete through createParams, getCipherName and the abstract init, mode and padding
 * methods. engineInit must run first: it checks the key, reduces the JCE mode to 1 (encrypt or
 * wrap) or 2 (anything else), creates the provider cipher on first use, builds parameters and
 * initialises the cipher. Update and doFinal calls then go straight to that cipher, with provider
 * exceptions rethrown as their javax.crypto counterparts. Wrapping encrypts a key's encoded bytes
 * with doFinal, and unwrapping decrypts them and rebuilds a key through a secret-key or key
 * factory.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseCipher extends CipherSpi {
    private static final String INVALID_OUTPUT_MSG = "Invalid output.";
    private static final String PADDING_INVALID_MSG = "The padding is invalid.";

    public final static String INVALID_ALG_PARAMS_MSG = "Invalid Algorithm Parameters.";
    public final static String UNSUPPORTED_PARAM_SPEC_MSG = "Unsupported parameter spec: ";
    final static String INVALID_KEY_MSG = "Invalid key.";

    private static final String ENCODED_KEY_NULL_MSG = "Encoded key data is null.";
    private static final String KEY_NULL_MSG = "Key is null.";
    private static final String WRAPPED_KEY_NULL_MSG = "Wrapped key is null.";
    private static final String NOT_SECRET_KEY_MSG = "Not a secret key.";

    /**
     * Provider cipher doing the work. It is null until engineInit creates it, unless a subclass
     * builds it earlier, and engineGetIV and engineGetOutputSize check for that null.
     */
    Cipher cipher;

    /**
     * Holds the toKeyKind result, 1 or 2, not the JCE mode constant. It is set before createParams
     * runs, so subclasses can read it there.
     */
    int opMode;

    /**
     * Parameters built by createParams on the latest engineInit and handed to cipher.init.
     */
    AlgInputParams algParams;

    /**
     * Name the key checks compare against: checkKey needs it inside the key's algorithm, while
     * engineGetKeySize needs the key's algorithm inside it.
     */
    final String algorithmName;

    final FipsContextState provider;

    final List<DeviceType> providers;

    /**
     * May start null; the first engineInit then fills it with the module the factory picked, and
     * later calls such as decodeKey and KeyChecker use it.
     */
    CryptoModule module;

    public BaseCipher(String algorithmName, FipsContextState provider, List<DeviceType> providers, CryptoModule module) {
        this.algorithmName = algorithmName;
        this.provider = provider;
        this.providers = providers;
        this.module = module;
    }

    /*
     * Map input mode to Key mode type: 1 for encrypt/wrap, 2 otherwise.
     */
    static int toKeyKind(int opmode) {
        // Example: WRAP_MODE gives 1 and UNWRAP_MODE gives 2, so opMode only separates the two
        // directions.
        switch (opmode) {
        case javax.crypto.Cipher.ENCRYPT_MODE:
        case javax.crypto.Cipher.WRAP_MODE:
            return 1;

        default:
            return 2;
        }
    }

    /**
     * Decode the key based on keyKind.
     * 
     * @param algorithm
     *            the actual algorithm of the key to decode(not wrapping algo).
     * @param keyKind
     *            one of SECRET_KEY, PUBLIC_KEY, or PRIVATE_KEY.
     * @param provider
     *            context used for the key factories.
     * @param providers
     *            devices used for the key factories.
     * @param module
     *            module used for the key factories.
     * @param encodedKey
     *            byte array containing key data.
     * @return Key the decoded key.
     */
    private static Key decodeKey(String algorithm, int keyKind, FipsContextState provider, List<DeviceType> providers, CryptoModule module, byte[] encodedKey)
            throws NoSuchAlgorithmException {
        // When reached from engineUnwrap, keyKind is one of Cipher.SECRET_KEY, PUBLIC_KEY or
        // PRIVATE_KEY, because checkWrappedKey has already rejected anything else.
        if (keyKind == javax.crypto.Cipher.SECRET_KEY) {
            SecretKey key = null;

            SecretKeySpec sks = new SecretKeySpec(encodedKey, algorithm);
            SecretKeyFactoryImpl factory = null;
            try {
                factory = ServiceFactories.newSecretKeyFactory(algorithm, provider, providers, module);
            }
            catch (NoSuchAlgorithmException e) {
                // With no secret-key factory for the algorithm, the raw spec itself is returned as
                // the key instead of failing.
                return sks;
            }

            try {
                key = factory.engineGenerateSecret(sks);
            }
            catch (InvalidKeySpecException e) {
                // A spec the factory rejects is reported as NoSuchAlgorithmException, one of the
                // two checked exceptions engineUnwrap declares.
                throw new NoSuchAlgorithmException(e.getMessage());
            }

            return key;
        }
        else {
            KeyFactoryBase factory = ServiceFactories.newKeyFactory(algorithm, provider, providers, module);

            try {
                // Any kind other than PUBLIC_KEY is decoded as PKCS#8, so private key bytes go to
                // engineGeneratePrivate and public key bytes must be X.509 encoded.
                return keyKind == javax.crypto.Cipher.PUBLIC_KEY ? factory.engineGeneratePublic(new X509EncodedKeySpec(encodedKey)) : factory.engineGeneratePrivate(new PKCS8EncodedKeySpec(encodedKey));
            }
            catch (InvalidKeySpecException e) {
                throw new NoSuchAlgorithmException(e.getMessage());
            }

        }
    }

    /**
     * Check for valid wrapped key args.
     * 
     * @param wrappedKey
     *            a byte array that should contain the wrapped key
     * @param wrappedKeyType
     *            wrapped key type to be checked
     */
    static void checkWrappedKey(byte[] wrappedKey, int wrappedKeyType) throws InvalidKeyException {

        // Runs before any decryption, so a bad type or an empty input fails with
        // InvalidKeyException before the cipher is used.
        if (wrappedKeyType != javax.crypto.Cipher.SECRET_KEY && wrappedKeyType != javax.crypto.Cipher.PRIVATE_KEY && wrappedKeyType != javax.crypto.Cipher.PUBLIC_KEY) {

            throw new InvalidKeyException("Specified wrappedKeyType not supported.");
        }
        if (wrappedKey == null || wrappedKey.length == 0) {
            throw new InvalidKeyException(WRAPPED_KEY_NULL_MSG);
        }
    }

    /**
     * Subclass hook called by engineInit after checkKey and after opMode is set; its result is
     * stored in algParams and passed to cipher.init.
     */
    abstract AlgInputParams createParams(Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException;

    /**
     * Name passed to the module or factory when engineInit first creates the cipher.
     */
    abstract String getCipherName();

    void checkKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }

        // Substring test: a key algorithm such as PBE/DESede passes when algorithmName is DESede.
        String alg = key.getAlgorithm();

        if (!alg.contains(algorithmName)) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }

    void checkOutput(byte[] output, int outputOffset) {
        // Only rejects an offset past the end of the array; an offset equal to output.length
        // passes this check.
        if (output.length < outputOffset) {
            throw new IllegalArgumentException(INVALID_OUTPUT_MSG);
        }
    }

    KeyHandle prepareKey(Key key) {
        // Subclasses override this to wrap PBE keys differently; engineInit releases the returned
        // handle on every path.
        return KeyHandle.wrap(key, key.getAlgorithm(), provider, providers, module);
    }

    public void clearCipher() {
        // Scrubs the provider cipher; engineInit calls this instead of initialising when it is
        // given KeyAgreementParams.
        Wiper.Scrubber.clearSensitive(cipher);
    }

    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException {
        checkOutput(output, outputOffset);
        try {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
        catch (com.rsa.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        }
        catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            // The throws clause allows only padding and block-size errors, so a parameter failure
            // during doFinal is reported as IllegalBlockSizeException.
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }

    @Override
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException {

        // The buffer is sized by engineGetOutputSize, which throws IllegalStateException if no
        // cipher has been created yet.
        byte[] output = new byte[engineGetOutputSize(inputLen)];
        int len = -1;

        try {
            // With inputLen 0 the input array is never read, so an empty array is used in its
            // place and a null input is accepted.
            byte[] inputData = inputLen == 0 ? new byte[0] : input;
            len = cipher.doFinal(inputData, inputOffset, inputLen, output, 0);
        }
        catch (com.rsa.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        }
        catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
        // doFinal may write fewer bytes than the estimate, for example 10 into a 16-byte buffer,
        // so the result is cut to len.
        return ArrayUtil.truncate(len, output);
    }

    @Override
    public byte[] engineGetIV() {
        if (cipher == null) {
            return null;
        }

        // Reads the iv entry from the parameters the cipher reports; the cast expects them to be
        // AlgInputParams.
        AlgInputParams params = (AlgInputParams) cipher.getAlgorithmParams();

        if (params == null) {
            return null;
        }
        return (byte[]) params.get("iv");
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {

        // Preconditions.
        if (key == null) {
            throw new InvalidKeyException(KEY_NULL_MSG);
        }
        // Device-held keys report size 0 and skip the secret-key, algorithm and format checks
        // below.
        if (key instanceof DeviceKey) {
            return 0;
        }
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException(NOT_SECRET_KEY_MSG);
        }

        String alg = key.getAlgorithm();
        // This is the opposite direction to checkKey: the key's algorithm must be a substring of
        // algorithmName.
        if (!algorithmName.contains(alg)) {
            throw new InvalidKeyException("Wrong key algorithm: " + alg + ", expected " + algorithmName + ".");
        }

        // Only 'raw' bytes are accepted.
        if (!"RAW".equals(key.getFormat())) {
            throw new InvalidKeyException("Unsupported encoding format, expected RAW.");
        }

        // Size in bits from the raw bytes; for example, a 24-byte key gives 192.
        return key.getEncoded().length * 8;
    }

    @Override
    public int engineGetOutputSize(int inputLen) {
        if (cipher == null) {
            throw new IllegalStateException("Cipher not initialized.");
        }

        if (inputLen < 0) {
            throw new IllegalArgumentException("inputLen parameter is negative");
        }

        try {
            return cipher.getOutputSize(inputLen);
        }
        catch (CryptoException e) {
            // Provider failures are rethrown unchecked because engineGetOutputSize declares no
            // checked exceptions.
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // No parameters are exposed at this level; the PBE subclasses override this.
        return null;
    }

    @Override
    public abstract void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, java.security.SecureRandom paramSecureRandom)
            throws InvalidAlgorithmParameterException, InvalidKeyException;

    @Override
    public void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {

        try {
            // Delegates with a null spec, leaving the null-spec case to each subclass's
            // createParams.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            // This overload may only throw InvalidKeyException, so parameter errors are wrapped in
            // one.
            throw new InvalidKeyException(e);
        }
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, java.security.SecureRandom rng) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // KeyAgreementParams short-circuits init: the cipher is scrubbed, and nothing else runs,
        // not even checkKey.
        if (paramSpec instanceof KeyAgreementParams) {
            clearCipher();
            return;
        }
        checkKey(key);
        opMode = toKeyKind(opmode);

        // Load Module if necessary
        if (cipher == null) {
            if (module != null) {
                cipher = module.newSymmetricCipher(getCipherName());
            }
            else {
                // The factory reports the module it used through this one-element array; storing
                // it keeps later inits and decodeKey on the same module.
                CryptoModule[] m = new CryptoModule[1];
                cipher = CryptoFactory.createSymmetricCipher(getCipherName(), provider, providers, m);
                module = m[0];
            }
        }

        KeyHandle handle = prepareKey(key);
        // Converts the caller's JCE random into the provider random used by both createParams and
        // cipher.init.
        SecureRandom random = RandomSource.resolve(rng, provider);

        try {
            if (opMode == 1) {
                // Only encrypt and wrap (opMode 1) run KeyChecker on the key before use.
                KeyChecker.check(3, module, handle.getKey());
            }

            algParams = createParams(key, paramSpec, random);
            cipher.init(opMode, handle.getKey(), algParams, random);
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        catch (com.rsa.crypto.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        finally {
            // The key handle is released whether init succeeds or throws.
            handle.release();
        }
    }

    @Override
    public abstract void engineSetMode(String paramString) throws NoSuchAlgorithmException;

    @Override
    public abstract void engineSetPadding(String paramString) throws NoSuchPaddingException;

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {

        // Type and emptiness are checked first, so a null wrappedKey never reaches engineDoFinal.
        checkWrappedKey(wrappedKey, wrappedKeyType);

        byte[] output = null;
        Key key = null;

        try {
            // Decryption here is a single doFinal over the whole wrapped array, so engineInit must
            // already have been called.
            output = engineDoFinal(wrappedKey, 0, wrappedKey.length);
            key = decodeKey(algorithm, wrappedKeyType, provider, providers, module, output);
        }
        catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        finally {
            // The decrypted key bytes are scrubbed on every path, including factory failures.
            Wiper.Scrubber.clear(output);
        }
        return key;
    }

    @Override
    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        checkOutput(output, outputOffset);

        // Apart from checkOutput, there is no exception mapping or length check; the call goes
        // straight to the provider cipher.
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The buffer gets one extra block beyond the estimate, so an estimate of 16 with block
        // size 8 gives 24 bytes; it is then cut to the count written.
        byte[] output = new byte[engineGetOutputSize(inputLen) + cipher.getBlockSize()];
        int len = cipher.update(input, inputOffset, inputLen, output, 0);
        return ArrayUtil.truncate(len, output);
    }

    @Override
    public byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException {

        if (key == null) {
            throw new InvalidKeyException(KEY_NULL_MSG);
        }
        byte[] keyData = null;
        byte[] output = null;
        byte[] wrappedKey = null;
        try {
            keyData = key.getEncoded();
            // A key whose getEncoded returns null cannot be wrapped.
            if (keyData == null) {
                throw new InvalidKeyException(ENCODED_KEY_NULL_MSG);
            }

            output = engineDoFinal(keyData, 0, keyData.length);

            wrappedKey = output;
        }
        catch (BadPaddingException e) {
            // A padding failure while encrypting is reported as IllegalBlockSizeException, which
            // the wrap signature allows.
            throw new IllegalBlockSizeException(PADDING_INVALID_MSG);
        }
        finally {
            // The array from getEncoded is cleared whether encryption succeeds or not.
            SensitiveData.clear(keyData);
        }
        return wrappedKey;
    }
}
