/*
 * Builds DSA domain parameters (p, q, g) for key-pair generation, either from a key size or from a
 * DSAParameterSpec, through the key builder of the module field. A size is served from
 * DsaParamCache when possible and is otherwise generated with the "PQG" generator. The nested
 * PKCS11 variant creates its module and delegate generator on each initialize call from a
 * PKCS11KeyGenSpec, then hands the size or spec on to the inherited initialize; its
 * generateKeyPair refuses to run until the initialized flag is set.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.List;

public class DsaKeyPairGenerator extends KeyPairGenerator2 {
    public DsaKeyPairGenerator(ProviderConfig config, List<ProviderMode> providerParams, CryptoModule cryptoModule) {
        super("DSA", config, providerParams, cryptoModule);
    }

    @Override
    String algorithmName() {
        return "DSA";
    }

    @Override
    AlgorithmParams createParams(int keysize, SecureRandom random) {
        // Zero or negative sizes fall back to 1024 bits.
        if (keysize <= 0) {
            keysize = 1024;
        }
        // A non-null cached set is returned as is; generation below only runs when the cache has
        // no set for this size.
        PQGParams pqgParams = DsaParamCache.getPQGParams(module.getKeyBuilder(), keysize);
        if (pqgParams != null) {
            return pqgParams;
        }
        try {
            AlgParamGenerator generator = module.newAlgParamGenerator("PQG");
            AlgInputParams params = module.newAlgInputParams();
            params.set("primeLen", keysize);
            generator.initGen(params, random);
            return generator.generate();
        } catch (CryptoException e) {
            throw new InvalidParameterException("Could not generate parameters for key generation.");
        }
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
        if (!(paramSpec instanceof DSAParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
        }

        DSAParameterSpec dsaParamSpec = (DSAParameterSpec) paramSpec;
        BigInteger p = dsaParamSpec.getP();
        BigInteger q = dsaParamSpec.getQ();
        BigInteger g = dsaParamSpec.getG();

        // All three values are required; unlike the Diffie-Hellman path there is no default to
        // fill in.
        if (p == null || q == null || g == null) {
            throw new InvalidAlgorithmParameterException("DSA p,q and g must be specified.");
        }

        String algorithm = null;
        byte[] seed = null;
        int counter = 0;

        // Only specs that record how the domain parameters were generated pass a seed and counter,
        // labelled "SHA1"; other specs pass a null seed, counter 0 and a null algorithm name.
        if (paramSpec instanceof DSADomainParameterGenerationSpec) {
            DSADomainParameterGenerationSpec paramsSpec2 = (DSADomainParameterGenerationSpec) paramSpec;
            algorithm = "SHA1";
            seed = paramsSpec2.getSeedBytes();
            counter = paramsSpec2.getCounter();
        }

        return module.getKeyBuilder().newDSAParams(
                ByteUtils.toUnsignedBytes(p), ByteUtils.toUnsignedBytes(q), ByteUtils.toUnsignedBytes(g),
                seed, counter, algorithm);
    }

    public static class PKCS11DsaKeyPairGenerator extends DsaKeyPairGenerator {
        private static final String NOT_INITIALIZED_MESSAGE =
                "PKCS11 is not initialized";

        public PKCS11DsaKeyPairGenerator(ProviderConfig config, List<ProviderMode> providerParams) {
            super(config, null, null);
        }

        @Override
        public KeyPair generateKeyPair() {
            // Guards against use before initialize; a close-session request in initialize leaves
            // the flag and the module unchanged.
            if (!initialized) {
                throw new SecurityException(NOT_INITIALIZED_MESSAGE);
            }
            return super.generateKeyPair();
        }

        @Override
        public void initialize(AlgorithmParameterSpec paramSpec, java.security.SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Returns without building a module or delegate, so any earlier setup stays in place.
            if (paramSpec instanceof PKCS11CloseSessionParameterSpec) {
                // Close session requests don't create any modules.
                return;
            } else if (paramSpec instanceof PKCS11KeyGenSpec) {
                PKCS11KeyGenSpec pkcs11Spec = (PKCS11KeyGenSpec) paramSpec;
                // module must be assigned first because delegate is created from it, and both are
                // set before super.initialize runs with this session.
                module = ModuleFactory2.createModule(config, pkcs11Spec.getSessionSpec());
                delegate = module.newKeyPairGenerator(this.getAlgorithm());

                AlgorithmParameterSpec keySpec = pkcs11Spec.getKeySpec();
                int keySize = pkcs11Spec.getKeySize();

                // Key generation combinations:
                // 1. Just Key Size
                // 2. Key Size with attributes
                // 3. Key Spec, with or without attributes
                if (keySpec == null) {
                    // Either attribute set being non-null is enough to wrap the size and
                    // attributes into a parameter spec instead of passing the bare size.
                    if (pkcs11Spec.getPrivateKeyAttributes() != null || pkcs11Spec.getPublicKeyAttributes() != null) {
                        // Key Size with attributes
                        AlgorithmParameterSpec keyGenParams =
                                ModuleFactory2.keyGenParams(keySize,
                                        pkcs11Spec.getPrivateKeyAttributes(), pkcs11Spec.getPublicKeyAttributes());
                        super.initialize(keyGenParams, random);
                    } else {
                        // Just Key Size
                        super.initialize(keySize, random);
                    }
                } else {
                    // A key spec is always wrapped together with both attribute sets, which may be
                    // null.
                    AlgorithmParameterSpec keyGenParams = ModuleFactory2.keyGenParams(keySpec,
                            pkcs11Spec.getPrivateKeyAttributes(), pkcs11Spec.getPublicKeyAttributes());
                    super.initialize(keyGenParams, random);
                }
            } else {
                // Any other spec type, including null, is rejected without changing module or
                // delegate.
                throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
            }
        }

    }
}
