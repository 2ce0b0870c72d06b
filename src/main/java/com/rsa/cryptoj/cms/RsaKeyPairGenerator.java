/*
 * Generates RSA key pairs by turning JCA sizes or specs into module input parameters: key type,
 * modulus bits, public exponent, and for the test spec six start values. Without a spec or size,
 * it uses 1024 bits and exponent 65537. After each generation, an extended private key's octet
 * strings are passed to CryptoJ.setX931TestResult. The nested PKCS#11 variant has no module until
 * initialize receives a PKCS11KeyGenSpec, which builds a new module and delegate from the session
 * spec, and it refuses to generate keys before that.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.NativeCryptoModule;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;
import com.rsa.jsafe.provider.RSAGenParameterSpec;
import com.rsa.jsafe.security.spec.RSAKeyGenTestParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;

public class RsaKeyPairGenerator extends KeyPairGenerator2  {

    private static final int KEY_TYPE_SOFTWARE = 0;
    private static final int KEY_TYPE_HARDWARE = 1;
    /**
     * Used by the size-based path and by a null spec; the spec paths take the exponent from the
     * spec.
     */
    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537L);

    public RsaKeyPairGenerator(FipsContextState config, List<DeviceType> types, CryptoModule module){
        super("RSA",config, types,module);
    }

    // Key type 1 is used below 1024 bits outside FIPS mode and always on PKCS#11 devices.
    private int selectKeyType(int strength) {
        boolean useHardware = true;
        // Examples: 512 bits outside FIPS mode gives 1; 2048 bits on a non-PKCS#11 module gives 0;
        // 512 bits in FIPS mode on a non-PKCS#11 module gives 0.
        if (((strength < 1024) && !(config.isFipsMode())) ||
                this.module.getDeviceType().equals(DeviceType.PKCS11.toString()))
        {
            useHardware = true;
        } else {
            useHardware = false;
        }
        return (useHardware) ? KEY_TYPE_HARDWARE : KEY_TYPE_SOFTWARE;
    }

    @Override
    AlgorithmParams createParams(int keysize, SecureRandom rand) {
        // Zero, which the lazy generateKeyPair passes, and negative sizes both become 1024.
        // Positive sizes are passed on without checks here.
        if (keysize <= 0) {
            keysize = 1024;
        }

        int strength = keysize;
        int keyType = selectKeyType(strength);

        // The exponent is set as unsigned big-endian bytes rather than as a BigInteger.
        byte[] pubExp = BigIntegerCodec.toUnsignedBytes(PUBLIC_EXPONENT);

        com.rsa.crypto.AlgInputParams params = this.module.newAlgInputParams();
        params.set("keyType", keyType);
        params.set("keyBits", strength);
        params.set("pubExp", pubExp);

        return params;
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // These defaults apply only when spec is null: 1024 bits and exponent 65537.
        int strength = 1024;
        byte[] pubExp = null;
        byte[][] startVals = null;

        if (spec == null) {
            pubExp = BigIntegerCodec.toUnsignedBytes(PUBLIC_EXPONENT);
        }
        else if (spec instanceof RSAGenParameterSpec)
        {
            RSAGenParameterSpec r2Spec = (RSAGenParameterSpec)spec;

            strength = r2Spec.getModulusSize();

            BigInteger expBigInt = r2Spec.getPublicExponent();

            pubExp = BigIntegerCodec.toUnsignedBytes(expBigInt);
        }
        else if (spec instanceof RSAKeyGenParameterSpec)
        {
            RSAKeyGenParameterSpec r2Spec = (RSAKeyGenParameterSpec)spec;

            strength = r2Spec.getKeysize();

            BigInteger expBigInt = r2Spec.getPublicExponent();

            pubExp = BigIntegerCodec.toUnsignedBytes(expBigInt);
        }
        else
        {
            // Only RSAGenParameterSpec, RSAKeyGenParameterSpec and this test spec are accepted;
            // any other type throws.
            if (!(spec instanceof com.rsa.jsafe.security.spec.RSAKeyGenTestParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
            }

            RSAKeyGenTestParameterSpec testSpec = (RSAKeyGenTestParameterSpec)spec;

            strength = testSpec.getKeysize();

            pubExp = BigIntegerCodec.toUnsignedBytes(testSpec.getPublicExponent());

            // Start values are sent in the order Xp1, Xp2, Xp, Xq1, Xq2, Xq, and only for the test
            // spec.
            startVals = new byte[][]{
                    testSpec.getXp1(), testSpec.getXp2(), testSpec.getXp(),
                    testSpec.getXq1(), testSpec.getXq2(), testSpec.getXq()
            };
        }

        int keyType = selectKeyType(strength);

        AlgInputParams params = this.module.newAlgInputParams();
        params.set("keyType", Integer.valueOf(keyType));
        params.set("keyBits", Integer.valueOf(strength));
        params.set("pubExp", pubExp);
        if (startVals != null)
            params.set("startVals", startVals);

        return params;
    }

    @Override
    String algorithmName() {
        return "RSA";
    }

    public KeyPair generateKeyPair() {
        KeyPair rval = super.generateKeyPair();
        // The private key from KeyPairGenerator2 is cast to PrivateKeyHandle to reach the module
        // key underneath.
        PrivateKey cryptoKey = ((PrivateKeyHandle)rval.getPrivate()).getKey();
        // Only extended private keys report X9.31 test values; for other keys the recorded result
        // is left untouched.
        if ((cryptoKey instanceof RSAPrivateKey.Ext)) {
            CryptoJ.setX931TestResult(RsaKeyOctets.toOctetStrings((RSAPrivateKey.Ext)cryptoKey));
        }
        return rval;
    }

    public static class Pkcs11RsaKeyPairGenerator extends RsaKeyPairGenerator {
        public Pkcs11RsaKeyPairGenerator(FipsContextState ctx, List<DeviceType> type){
            // Both the device list and the module are null, so the base constructor binds nothing,
            // and module and delegate stay null until initialize receives a PKCS11KeyGenSpec.
            super(ctx, null,null);
        }
        private static final String PKCS11_NOT_INITIALIZED_MSG = "PKCS11 is not initialized";

        public KeyPair generateKeyPair()
        {
            // There is no lazy default here, because no module exists until initialization.
            if (!this.initialized) {
                throw new SecurityException(PKCS11_NOT_INITIALIZED_MSG);
            }
            return super.generateKeyPair();
        }

        public void initialize(AlgorithmParameterSpec spec, java.security.SecureRandom bouncyRand)
                throws InvalidAlgorithmParameterException
        {
            if (spec instanceof PKCS11CloseSessionParameterSpec)
            {
                // A monitored module is unwrapped, so the session is closed on the native module
                // underneath it; initialized is not changed.
                CryptoModule module = this.module instanceof MonitoredCryptoModule ? ((MonitoredCryptoModule)this.module).getDelegate() : this.module;

                if ((module instanceof NativeCryptoModule)) {
                    ((NativeCryptoModule)module).closeSession();
                }
                return;
            }
            if (!(spec instanceof PKCS11KeyGenSpec)) {
                throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
            }
            PKCS11KeyGenSpec pSpec = (PKCS11KeyGenSpec)spec;
            // Every initialization replaces the module and delegate with new ones built from the
            // session spec.
            this.module = ModuleFactory2.createModule(config, pSpec.getSessionSpec());
            this.delegate = this.module.newKeyPairGenerator(getAlgorithm());

            AlgorithmParameterSpec sub = pSpec.getKeySpec();

            int keysize = pSpec.getKeySize();
            AlgorithmParameterSpec all;
            // Three cases: an inner key spec is combined with the attributes; no inner spec and no
            // attributes uses the plain size path; no inner spec but some attributes builds a
            // size-based spec carrying them.
            if (sub != null)
                all = ModuleFactory2.keyGenParams(sub, pSpec.getPrivateKeyAttributes(), pSpec.getPublicKeyAttributes());
            else
                if ((pSpec.getPrivateKeyAttributes() == null) && (pSpec.getPublicKeyAttributes() == null)) {
                    super.initialize(keysize, bouncyRand);
                    return;
                } else {
                    all = ModuleFactory2.keySizeGenParams(keysize, pSpec.getPrivateKeyAttributes(), pSpec.getPublicKeyAttributes());
                }
            // Calling super reaches KeyPairGenerator2's handling, not this override, which would
            // reject anything but a PKCS11KeyGenSpec.
            super.initialize(all, bouncyRand);
        }
    }
}
