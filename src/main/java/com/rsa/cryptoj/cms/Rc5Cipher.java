/*
 * Provides the RC5 engine on the shared cipher base, converting JCA parameter specs into provider
 * input parameters and back. createParams turns a null, IV-only or RC5 spec into an IV plus
 * version, round count and word size. engineGetParameters reads those values back from the
 * underlying cipher as an RC5ParameterSpec. The AlgorithmParameters form of engineInit picks the
 * spec class from the parameters' algorithm name and passes the spec to the spec-based engineInit.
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
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Rc5Cipher implementation for use with javax.crypto.Cipher
 */
public final class Rc5Cipher extends com.rsa.cryptoj.cms.AesCiphers {

    /**
     * Block size reported for this engine, which sets the IV length generated when none is
     * supplied.
     */
    private final static int BLOCK_SIZE = 8;

    public Rc5Cipher(FipsContextState context,
                     List<ProviderMode> modeList) {
        super("RC5", context, modeList, null);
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

        byte[] iv = null;
        // Defaults used for a null or IV-only spec: version 16, 12 rounds and a 32-bit word size.
        int version = 16, rounds = 12, wordSize = 32;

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
        else if (paramSpec instanceof RC5ParameterSpec) {
            RC5ParameterSpec spec = (RC5ParameterSpec) paramSpec;
            // An RC5ParameterSpec built without an IV returns null here, which is why the IV is
            // set below only when present.
            iv = spec.getIV();
            // The spec's version, rounds and word size replace all three defaults together.
            version = spec.getVersion();
            rounds = spec.getRounds();
            wordSize = spec.getWordSize();
        }
        else {
            throw new InvalidAlgorithmParameterException("Unsupported parameter spec: " + paramSpec.getClass().getName());
        }

        // Parameters are created for the configured provider and filled with the IV, if any, and
        // the three RC5 settings.
        AlgInputParams params = KeyAgreementFactory.createInputParams(provider, providers);
        if (iv != null) {
            params.set("iv", iv);
        }
        if (version != -1) {
            params.set("version", version);
            params.set("rounds", rounds);
            params.set("wordSize", wordSize);
        }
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

                // Version, rounds and word size are read back from the cipher's own parameters, so
                // the reported spec reflects what it was initialised with.
                AlgInputParams algParams = (AlgInputParams) cipher.getAlgorithmParams();
                int version = (Integer) algParams.get("version");
                int rounds = (Integer) algParams.get("rounds");
                int wordSize = (Integer) algParams.get("wordSize");
                RC5ParameterSpec spec = new RC5ParameterSpec(version,rounds,wordSize,iv);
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
        try {
            AlgorithmParameterSpec paramSpec = null;
            if (params != null) {
                // Parameters named RC5 yield a full RC5ParameterSpec, while parameters named IV
                // yield only an IV with the default version, rounds and word size.
                if (params.getAlgorithm().equalsIgnoreCase(algorithmName)) {
                    paramSpec = params.getParameterSpec(RC5ParameterSpec.class);
                }
                else if (params.getAlgorithm().equalsIgnoreCase("IV")) {
                    paramSpec = params.getParameterSpec(IvParameterSpec.class);
                }
                else {
                    throw new InvalidAlgorithmParameterException("Unsupported Algorithm Parameters "
                            + params.getAlgorithm() + ", RC5 or IV expected.");
                }
            }

            // A null params argument passes a null spec through, so encryption gets a generated IV
            // and decryption fails.
            engineInit(opMode, key, paramSpec, random);
        } catch (InvalidParameterSpecException ipse) {
            // A spec the parameters cannot produce is reported as an invalid parameter error
            // without the original cause.
            throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
        }
    }
}
