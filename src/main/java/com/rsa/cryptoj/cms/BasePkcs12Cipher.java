/*
 * Base for PKCS#12 password-based ciphers built on Rc4Ciphers, with two nested variants that
 * differ only in the name they pass up. Keys must carry PBE in their algorithm name. Parameters
 * are produced by AlgParamsConverter from the current opMode. Initialisation from
 * AlgorithmParameters extracts a PBEParameterSpec before handing over to the spec-based
 * engineInit.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

public abstract class BasePkcs12Cipher extends Rc4Ciphers {

    /**
     * Constructor.
     * 
     * @param cipherName
     *            the specific pkcs12 cipher name.
     * @param provider
     *            context to use in cipher creation.
     * @param providers
     *            devices to use in cipher creation.
     */
    public BasePkcs12Cipher(String cipherName, FipsContextState provider, List<DeviceType> providers) {
        super(cipherName, provider, providers);
    }

    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException {

        // Unlike the BaseCipher declaration, this override declares no InvalidKeyException, so
        // conversion failures can only surface as parameter errors.
        return AlgParamsConverter.createAlgParams(opMode, paramSpec, provider, providers, random);
    }

    @Override
    void checkKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }

        String alg = key.getAlgorithm();

        // Any key whose algorithm contains PBE passes; algorithmName is not consulted.
        if (alg.indexOf("PBE") < 0) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        // Delegates to AlgParamsConverter with the provider cipher, the same way BasePbeCipher
        // does.
        return AlgParamsConverter.getPbeAlgorithmParameters(provider, cipher, providers);
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("AlgorithmParameters was null.");
        }
        else {
            try {
                final PBEParameterSpec pbeParams = params.getParameterSpec(PBEParameterSpec.class);
                engineInit(opmode, key, pbeParams, random);
            }
            catch (InvalidParameterSpecException e) {
                // A spec that is not PBE is reported with the fixed generic message, without the
                // parameters' algorithm name.
                throw new InvalidAlgorithmParameterException(INVALID_ALG_PARAMS_MSG);
            }
        }
    }

    /**
     * Pkcs12Rc4With40BitCipher.
     */
    public static class Pkcs12Rc4With40BitCipher extends BasePkcs12Cipher {
        /**
         * Construct a new Pkcs12Rc4With40BitCipher object.
         */
        public Pkcs12Rc4With40BitCipher(FipsContextState provider, List<DeviceType> providers) {
            // Only the cipher name differs between the two nested variants; all behaviour comes
            // from BasePkcs12Cipher and its superclasses.
            super("PBE/PKCS12/SHA1/RC4/40", provider, providers);
        }
    }

    /**
     * Pkcs12Rc4With128BitCipher.
     */
    public static class Pkcs12Rc4With128BitCipher extends BasePkcs12Cipher {
        /**
         * Construct a new Pkcs12Rc4With128BitCipher object.
         */
        public Pkcs12Rc4With128BitCipher(FipsContextState provider, List<DeviceType> providers) {
            super("PBE/PKCS12/SHA1/RC4/128", provider, providers);
        }
    }
}
