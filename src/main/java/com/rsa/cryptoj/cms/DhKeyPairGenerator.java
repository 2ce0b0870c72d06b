/*
 * Builds Diffie-Hellman domain parameters for key-pair generation, either from a requested key
 * size or from a caller-supplied parameter spec, through the key builder and parameter generators
 * of the module field. A size is looked up in FixedDHParamSets first and generated only when no
 * fixed set exists; a spec is converted to unsigned byte arrays for newDHParams.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

public class DhKeyPairGenerator extends KeyPairGenerator2 {
    public DhKeyPairGenerator(ProviderConfig config, List<ProviderMode> providerParams) {
        super("DH", config, providerParams, null);
    }

    @Override
    String algorithmName() {
        return "DH";
    }

    @Override
    AlgorithmParams createParams(int keysize, SecureRandom random) {
        // A size of zero or below selects the 1024-bit default before any lookup.
        if (keysize <= 0) {
            keysize = 1024;
        }
        DHParams dhParams = FixedDHParamSets.getDHParams(module.getKeyBuilder(), keysize);
        if (dhParams != null) {
            return dhParams;
        }
        try {
            // Sizes above 1024 that are multiples of 256 use the "DH" generator and all others use
            // "PQG": 2048 and 1536 (6 × 256) give "DH", while 1024 and 1100 give "PQG".
            String algorithm = (keysize > 1024) && (keysize % 256 == 0) ? "DH" : "PQG";
            AlgParamGenerator generator = module.newAlgParamGenerator(algorithm);
            AlgInputParams params = module.newAlgInputParams();
            params.set("primeLen", keysize);
            generator.initGen(params, random);
            return generator.generate();
        } catch (CryptoException e) {
            // Any generation failure surfaces as the unchecked InvalidParameterException, with the
            // module's message appended.
            throw new InvalidParameterException("Could not generate parameters for key generation." + e.getMessage());
        }
    }

    // Default private value length used when the spec gives none
    private int subprimeLength(int primeLength) {
        int length;

        // The switch matches the exact bit length of p, so a 1023-bit prime falls to the default
        // and gets 1022, while 3072 gets 3071.
        switch(primeLength) {
            case 1024:
                length = 168;
                break;
            case 2048:
                length = 264;
                break;
            default:
                // n-1 for other lengths
                length = primeLength - 1;
                break;
        }

        return length;
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
        // A null spec also fails this test and is rejected here.
        if (!(paramSpec instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
        }

        // This is tested before the plain cast below so that X9.42 specs keep their q, j, seed and
        // counter; j may be absent and is passed as null, and a missing counter becomes 0.
        if (paramSpec instanceof X942DHParameterSpec) {
            X942DHParameterSpec x942DHParamSpec = (X942DHParameterSpec) paramSpec;
            return module.getKeyBuilder().newDHParams(
                    ByteUtils.toUnsignedBytes(x942DHParamSpec.getP()),
                    ByteUtils.toUnsignedBytes(x942DHParamSpec.getG()),
                    ByteUtils.toUnsignedBytes(x942DHParamSpec.getQ()),
                    x942DHParamSpec.getJ() != null ? ByteUtils.toUnsignedBytes(x942DHParamSpec.getJ()) : null,
                    x942DHParamSpec.getSeed(),
                    x942DHParamSpec.getPGenCounter() == null ? 0 : x942DHParamSpec.getPGenCounter().intValue());
        } else {
            DHParameterSpec dhParamSpec = (DHParameterSpec) paramSpec;
            // Plain specs carry no q; an L of 0 means unset and is replaced by subprimeLength of
            // p's bit length, so a 2048-bit p gives 264.
            return module.getKeyBuilder().newDHParams(
                    ByteUtils.toUnsignedBytes(dhParamSpec.getP()),
                    ByteUtils.toUnsignedBytes(dhParamSpec.getG()),
                    null,
                    dhParamSpec.getL() == 0?subprimeLength(dhParamSpec.getP().bitLength()):dhParamSpec.getL());
        }
    }
}
