/*
 * Provides the RC2 engine on the shared cipher base, converting JCA parameter specs into provider
 * input parameters and back. createParams turns a null, IV-only or RC2 spec into an IV plus an
 * effective key size. engineGetParameters reads those values back from the underlying cipher to
 * report an RC2ParameterSpec. The AlgorithmParameters form of engineInit picks the spec class from
 * the parameters' algorithm name and passes the spec to the spec-based engineInit.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Rc2Cipher implementation for use with javax.crypto.Cipher
 */
public final class Rc2Cipher extends com.rsa.cryptoj.cms.AesCiphers {

    /**
     * RC2 works on 8-byte blocks, so IVs are 8 bytes long.
     */
    private final static int BLOCK_SIZE = 8;

    public Rc2Cipher(FipsContextState context,
                     List<ProviderMode> modeList) {
        super("RC2", context, modeList, null);
    }

    @Override
    AlgInputParams createParams(Key key,
                                AlgorithmParameterSpec paramSpec,
                                SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // ECB uses no IV, so no input parameters are built for it.
        if (mode.equals("ECB")) {
            // No Support for parameters
            return null;
        }

        byte[] iv;
        // Effective key size used when the spec carries none, that is for a null or IV-only spec.
        int effectiveKeyBits = 128;

        if (paramSpec == null) {
            // Only encryption may start without parameters, with an IV generated from random;
            // decryption needs the IV used to encrypt.
            if (opMode == Cipher.ENCRYPT_MODE) {
                iv = generateIV(random);
            } else {
                throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
            }
        }
        else if (paramSpec instanceof IvParameterSpec) {
            iv = ((IvParameterSpec)paramSpec).getIV();
        }
        else if (paramSpec instanceof RC2ParameterSpec) {
            RC2ParameterSpec spec = (RC2ParameterSpec) paramSpec;
            iv = spec.getIV();
            // Only an RC2ParameterSpec can override the 128-bit effective key size.
            effectiveKeyBits = spec.getEffectiveKeyBits();
        }
        else {
            throw new InvalidAlgorithmParameterException("Unsupported parameter spec: " + paramSpec.getClass().getName());
        }

        // Parameters are created for the configured provider, then filled with the IV and
        // effective key bits read by the RC2 engine.
        AlgInputParams params = KeyAgreementFactory.createInputParams(provider, providers);
        params.set("iv", iv);
        params.set("effectiveKeyBits", effectiveKeyBits);
        return params;
    }

    @Override
    protected int defaultBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        try {
            byte[] iv = engineGetIV();
            // Without an IV, as in ECB, there is nothing to report and null is returned.
            if (iv != null) {
                Provider rsaProvider = com.rsa.jsafe.provider.ProviderRegistry.getProvider(provider, providers);
                params = AlgorithmParameters.getInstance(algorithmName, rsaProvider);

                // The effective key size is read back from the cipher's own parameters, so it
                // reports the value the cipher was initialised with.
                int effectiveKeyBits = (Integer) ((AlgInputParams)cipher.getAlgorithmParams()).get("effectiveKeyBits");
                RC2ParameterSpec spec = new RC2ParameterSpec(effectiveKeyBits,iv);
                params.init(spec);
                return params;
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidParameterSpecException e) {
        }
        // Also the result when the provider lookup or spec initialisation throws, since those
        // exceptions are caught without rethrowing.
        return null;
    }
    @Override
    public void engineInit(int opMode,
                           Key key,
                           AlgorithmParameters params,
                           java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        AlgorithmParameterSpec paramSpec = null;

        try {
            if (params != null) {
                Class<? extends AlgorithmParameterSpec> specClazz;
                // Parameters named RC2 yield a full RC2ParameterSpec, while parameters named IV
                // yield only an IV and the default effective key size.
                if (params.getAlgorithm().equalsIgnoreCase(algorithmName)) {
                    specClazz = RC2ParameterSpec.class;
                }
                else if (params.getAlgorithm().equalsIgnoreCase("IV")) {
                    specClazz = IvParameterSpec.class;
                }
                else {
                    throw new InvalidAlgorithmParameterException("Unsupported Algorithm Parameters "
                            + params.getAlgorithm() + ", RC2 or IV expected.");
                }

                paramSpec = params.getParameterSpec(specClazz);
            }
            // A null params argument passes a null spec through, so encryption gets a generated IV
            // and decryption fails.
            engineInit(opMode, key, paramSpec, random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
        }
    }
}
