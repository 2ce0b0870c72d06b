/*
 * Implements ECIES on top of AbstractRsaCipher. The transformation's mode part sets the KDF digest
 * and its padding part sets the MAC digest. A parameter spec can switch key agreement from ECDHC
 * to ECDH. prepare joins these values with the fixed name and key size into the transformation
 * string that creates the asymmetric cipher and records its module. hasInput is cleared on init
 * and set by update, so that doFinal can reject an operation with no data. The nested subclasses
 * fix only the name and key size.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ECIESParameterSpec;
import com.rsa.jsafe.provider.ProviderLocator;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class EciesCipher extends AbstractRsaCipher {

    private static final String INVALID_TRANSFORMATION_MSG = "Invalid transformation string for ECIES";

    /**
     * The defaults here are used by prepare until engineSetPadding or engineSetMode replaces them.
     */
    String macDigest = "SHA1";

    String kdfDigest = "SHA1";

    String keyAgreement = "ECDHC";

    /**
     * A value of -1 makes prepare append no key size.
     */
    int keySize;

    boolean hasInput;

    public EciesCipher(String transformation, int keySize, FipsContextState provider, List<DeviceType> anchors) {
        super(transformation, provider, anchors);
        this.keySize = keySize;
    }

    /**
     * The check ignores case but takes only these six spellings, so "SHA-256" with a hyphen is
     * rejected.
     */
    private boolean isSupportedDigest(String digestStr) {
        return  digestStr.equalsIgnoreCase("SHA") ||
                digestStr.equalsIgnoreCase("SHA1") ||
                digestStr.equalsIgnoreCase("SHA224") ||
                digestStr.equalsIgnoreCase("SHA256") ||
                digestStr.equalsIgnoreCase("SHA384") ||
                digestStr.equalsIgnoreCase("SHA512");
    }

    /**
     * A null spec returns null params. Both shared-data values are copied into params taken from
     * the current module. A key agreement value of 1 sets ECDH, and any other value leaves the
     * field as it was.
     */
    protected AlgInputParams toAlgInputParams(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (spec == null) return null;

        if (!(spec instanceof ECIESParameterSpec))
            throw new InvalidAlgorithmParameterException("ParameterSpec is not ECIES.");

        ECIESParameterSpec eciesSpec = (ECIESParameterSpec) spec;

        AlgInputParams p = module.newAlgInputParams();
        p.set("sharedData1", eciesSpec.getSharedData1());
        p.set("sharedData2", eciesSpec.getSharedData2());

        if (eciesSpec.getKeyAgreementAlgorithm() == 1)
            keyAgreement = "ECDH";

        return p;
    }

    @Override
    protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters params)
            throws InvalidAlgorithmParameterException
    {
        if (params == null) return null;

        try {
            return params.getParameterSpec(ECIESParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    @Override
    void prepare() {
        // For EciesAes128Cipher with the defaults this gives "ECIES/AES/SHA1/SHA1/ECDHC/128".
        String transStr = transformation + "/" + kdfDigest + "/" + macDigest + "/" + keyAgreement;

        if (keySize != -1) transStr = transStr + "/" + keySize;

        // The one-element array is an out-parameter that createAsymmetricCipher fills with the
        // module it used; that module is kept so later newAlgInputParams calls come from it.
        CryptoModule[] newKb = new CryptoModule[1];
        cipher = CryptoFactory.createAsymmetricCipher(transStr, config, moduleTypes, newKb);

        module = newKb[0];
    }

    /**
     * The random is only checked here and is not stored.
     */
    protected void setRandom(SecureRandom random) {
        ByteConverter.checkRandom(random);
    }

    String getAlgorithmName() {
        return "EC";
    }

    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException {
        // Throws only when neither this call nor any update since init supplied bytes.
        if (!hasInput && inputLen == 0)
            throw new IllegalBlockSizeException("Insufficient data.");

        return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    public int engineGetKeySize(Key key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("Invalid key, was null");

        // Device keys report 0. Other keys report their encoded length in bits, so a 91-byte
        // encoding gives 728.
        if (key instanceof DeviceKey) return 0;

        return key.getEncoded().length * 8;
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        Cipher cipher = this.cipher;
        if (cipher == null) return null;

        AlgInputParams p = (AlgInputParams) cipher.getAlgorithmParams();

        if (p == null) return null;

        byte[] sharedData1 = (byte[]) p.get("sharedData1");
        byte[] sharedData2 = (byte[]) p.get("sharedData2");

        // Both shared-data values are needed, so either one missing gives null.
        if (sharedData1 == null || sharedData2 == null) return null;

        ECIESParameterSpec spec = new ECIESParameterSpec(sharedData1, sharedData2);

        try {
            AlgorithmParameters eciesParams = AlgorithmParameters.getInstance("ECIES",
                    ProviderLocator.getProvider(config, moduleTypes));
            eciesParams.init(spec);
            return eciesParams;
        } catch (Exception e) {
            // Any lookup or init failure is rethrown as SecurityException that carries only the
            // message.
            throw new SecurityException(e.getMessage());
        }
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
                    throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        super.engineInit(opmode, key, params, random);
        // The flag is cleared after the superclass init so that each new operation starts without
        // input.
        hasInput = false;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // The mode slot names the KDF digest, as in "ECIES/SHA256/HMACSHA512".
        if (!isSupportedDigest(mode))
            throw new NoSuchAlgorithmException(INVALID_TRANSFORMATION_MSG);

        kdfDigest = mode;
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        // The prefix check is case-sensitive. substring(4) drops only "HMAC", so "HMACSHA256"
        // yields "SHA256".
        if (!padding.startsWith("HMACSHA"))
            throw new NoSuchPaddingException(INVALID_TRANSFORMATION_MSG);

        String digest = padding.substring(4);
        if (!isSupportedDigest(digest))
            throw new NoSuchPaddingException(INVALID_TRANSFORMATION_MSG);

        macDigest = digest;
    }

    @Override
    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        // The OR keeps the flag true once any call has passed bytes.
        hasInput = hasInput || inputLen > 0;
        return super.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Each variant passes the base name and key size that prepare uses.
     */
    public static class EciesAes128Cipher extends EciesCipher {
        public EciesAes128Cipher(FipsContextState state, List<DeviceType> anchors) {
            super("ECIES/AES", 128, state, anchors);
        }
    }

    public static class EciesAes192Cipher extends EciesCipher {
        public EciesAes192Cipher(FipsContextState state, List<DeviceType> anchors) {
            super("ECIES/AES", 192, state, anchors);
        }
    }

    public static class EciesAes256Cipher extends EciesCipher {
        public EciesAes256Cipher(FipsContextState state, List<DeviceType> anchors) {
            super("ECIES/AES", 256, state, anchors);
        }
    }

    public static class EciesDesEdeCipher extends EciesCipher {
        public EciesDesEdeCipher(FipsContextState state, List<DeviceType> anchors) {
            super("ECIES/DESede", 192, state, anchors);
        }
    }

    /**
     * Passing -1 leaves the key size out, so prepare builds "ECIES/XOR/SHA1/SHA1/ECDHC" with the
     * defaults.
     */
    public static class EciesXorCipher extends EciesCipher {
        public EciesXorCipher(FipsContextState state, List<DeviceType> anchors) {
            super("ECIES/XOR", -1, state, anchors);
        }
    }
}
