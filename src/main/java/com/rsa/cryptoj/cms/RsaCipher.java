/*
 * Specializes the base cipher for RSA. It supplies null parameter conversion, an ECB-only mode
 * check, rejection of every padding name, and key sizing from the RSA modulus. Nested subclasses
 * fix the padding through the transformation they pass. The PKCS1, SSL-pad and no-padding
 * subclasses create their cipher in the constructor through createCipher, which asks a given
 * module or lets CryptoFactory pick one and records it. OaepCipher delays creation until init,
 * when the spec's digest and MGF names complete the transformation; its SHA-named subclasses only
 * change the default spec, and the PKCS #11 variant builds module and cipher per init.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * An RSA {@link javax.crypto.CipherSpi} implementation; the nested classes select the padding.
 */
public class RsaCipher extends AbstractRsaCipher {
    private static final String NOT_RSA_KEY_MESSAGE = "Not an RSA key.";

    public RsaCipher(String transformation, ProviderConfig config, List<ProviderMode> moduleTypes, CryptoModule module) {
        super(transformation, config, moduleTypes);
        // Overrides whatever the base constructor resolved: a null module with non-null
        // moduleTypes discards that lookup, so createCipher goes through CryptoFactory.
        this.module = module;
    }

    @Override
    protected AlgInputParams toAlgInputParams(AlgorithmParameterSpec parameterSpec) throws InvalidAlgorithmParameterException {
        // Plain RSA takes no core parameters, so any spec, null included, maps to null.
        return null;
    }

    @Override
    protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters engineParameters)
            throws InvalidAlgorithmParameterException {
        // Any AlgorithmParameters passed to init are ignored here.
        return null;
    }

    @Override
    void prepare() {
    }

    /**
     * A set module creates the cipher directly. Otherwise CryptoFactory tries the module types and
     * returns the chosen module through a one-element array, so later key loading and checks use
     * the same module. With neither set, cipher is left unchanged.
     */
    void createCipher(String transformation) {
        if (this.module != null) {

            cipher = this.module.newAsymmetricCipher(transformation);
        } else if (this.moduleTypes != null) {
            CryptoModule[] hardwareCryptomodule = new CryptoModule[1];
            cipher = CryptoFactory.createAsymmetricCipher(transformation, config, moduleTypes, hardwareCryptomodule);
            this.module = hardwareCryptomodule[0]; // remember the module that created the cipher
        }
    }

    @Override
    String getAlgorithmName() {
        return "RSA";
    }

    @Override
    protected int engineGetBlockSize() {
        // Reads the block size directly, skipping the empty prepare.
        return cipher.getBlockSize();
    }

    /**
     * Returns the bit length of the key's modulus.
     */
    @Override
    public final int engineGetKeySize(java.security.Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(NULL_KEY_MESSAGE);
        }

        // Device keys report 0 without any modulus check.
        if (key instanceof DeviceKey) {
            return 0;
        }

        if (!(key instanceof RSAKey)) {
            throw new InvalidKeyException(NOT_RSA_KEY_MESSAGE);
        }

        RSAKey jceKey = (RSAKey) key;

        if (jceKey.getModulus() == null) {
            throw new InvalidKeyException(NULL_KEY_MESSAGE);
        }

        int keySize = jceKey.getModulus().bitLength();

        // For example, a 2048-bit modulus returns 2048, while anything under 256 bits is rejected.
        if (keySize < 256) {
            throw new InvalidKeyException("Invalid key size: " + keySize + ", less than 256");
        } else if (keySize > Integer.MAX_VALUE) {
            throw new InvalidKeyException("Invalid key size: " + keySize + ", greater than " + Integer.MAX_VALUE);
        }

        return keySize;
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        // Plain modes expose no parameters; OaepCipher overrides this.
        return null;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // The comparison is case-sensitive, so "ecb" fails, and a null mode throws
        // NullPointerException.
        if (!mode.equals("ECB")) {
            throw new NoSuchAlgorithmException("Wrong mode, was " + mode
                    + ", expected ECB.");
        }
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Every padding name fails, because padding is fixed by which nested class is
        // instantiated.
        throw new NoSuchPaddingException("Padding mode " + padding
                + " is not supported.");
    }

    public static class OaepSha512256Cipher extends OaepCipher {
        public OaepSha512256Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super(config, moduleTypes);
            // The OAEP digest is SHA512-256, which toJceDigestName leaves as is, while MGF1 uses
            // SHA-1 and the label is the empty default.
            oaepSpec = new OAEPParameterSpec("SHA512-256", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }
    }

    public static class OaepSha512224Cipher extends OaepCipher {
        public OaepSha512224Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super(config, moduleTypes);
            oaepSpec = new OAEPParameterSpec("SHA512-224", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }
    }

    public static class OaepSha512Cipher extends OaepCipher {
        public OaepSha512Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super(config, moduleTypes);
            oaepSpec = new OAEPParameterSpec("SHA-512", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }
    }

    public static class OaepSha384Cipher extends OaepCipher {
        public OaepSha384Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super(config, moduleTypes);
            oaepSpec = new OAEPParameterSpec("SHA-384", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }
    }

    public static class OaepSha256Cipher extends OaepCipher {
        public OaepSha256Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super(config, moduleTypes);
            oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }
    }

    public static class OaepSha224Cipher extends OaepCipher {
        public OaepSha224Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super(config, moduleTypes);
            oaepSpec = new OAEPParameterSpec("SHA-224", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }
    }

    public static class OaepSha1Cipher extends OaepCipher {
        public OaepSha1Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super(config, moduleTypes);
            // The only subclass whose OAEP and MGF1 digests match.
            oaepSpec = new OAEPParameterSpec("SHA-1", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        }
    }

    public static class OaepCipher extends RsaCipher {
        /**
         * Spec used when init passes none; it is replaced by each spec accepted in
         * toAlgInputParams and reported by engineGetParameters.
         */
        OAEPParameterSpec oaepSpec = OAEPParameterSpec.DEFAULT;

        public OaepCipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            // No cipher is created yet; the full transformation is known only once a spec is
            // converted at init.
            super("RSA/OAEP", config, moduleTypes, null);
        }

        /**
         * Drops the hyphen from the five standard SHA names, for example SHA-256 to SHA256; any
         * other name passes through unchanged.
         */
        private String toJceDigestName(String algorithm) {
            if ("SHA-1".equals(algorithm)) {
                return "SHA1";
            } else if ("SHA-224".equals(algorithm)) {
                return "SHA224";
            } else if ("SHA-256".equals(algorithm)) {
                return "SHA256";
            } else if ("SHA-384".equals(algorithm)) {
                return "SHA384";
            } else if ("SHA-512".equals(algorithm)) {
                return "SHA512";
            }

            return algorithm;
        }

        @Override
        protected AlgInputParams toAlgInputParams(AlgorithmParameterSpec parameterSpec)
                throws InvalidAlgorithmParameterException {
            // A null spec falls back to the subclass default or the spec kept from an earlier
            // init.
            if (parameterSpec == null) {
                parameterSpec = oaepSpec;
            }

            if (!(parameterSpec instanceof OAEPParameterSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "Only OAEPParameterSpec is supported.");
            }

            OAEPParameterSpec oaep = (OAEPParameterSpec) parameterSpec;

            String digest = toJceDigestName(oaep.getDigestAlgorithm());
            String mgf = oaep.getMGFAlgorithm();

            if (!"MGF1".equals(mgf)) {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported MGF: " + mgf);
            }

            AlgorithmParameterSpec mgfSpec = oaep.getMGFParameters();

            if (!(mgfSpec instanceof MGF1ParameterSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "Excepted an MGF1ParameterSpec for the MGF parameters.");
            }

            String mgfDigest = toJceDigestName(((MGF1ParameterSpec) mgfSpec).getDigestAlgorithm());
            PSource source = oaep.getPSource();
            byte[] pSource;

            // Only an explicit label source is accepted, and its bytes become the pSpecified core
            // parameter.
            if (source instanceof PSource.PSpecified) {
                pSource = ((PSource.PSpecified) source).getValue();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported PSource: " + source.getAlgorithm());
            }

            // For the SHA-256 subclass default this builds RSA/OAEP/SHA256/MGF1/SHA1. Creating the
            // cipher here is what lets the base engineInit call prepare and read module
            // afterwards.
            createCipher(transformation + "/" + digest + "/" + mgf + "/" + mgfDigest);
            AlgInputParams params = module.newAlgInputParams();
            params.set("pSpecified", pSource);
            // The accepted spec is kept so a later null-spec init and engineGetParameters reuse
            // it.
            oaepSpec = oaep;
            return params;
        }

        @Override
        protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters engineParameters)
                throws InvalidAlgorithmParameterException {
            if (engineParameters == null) {
                // toAlgInputParams replaces this null with oaepSpec.
                return null;
            }

            try {
                return engineParameters.getParameterSpec(OAEPParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }

        @Override
        public AlgorithmParameters engineGetParameters() {
            // Builds OAEP parameters from the current spec on the provider for this config; a
            // lookup or init failure yields null.
            Provider provider = com.rsa.jsafe.provider.ProviderLookup.getProvider(config, this.moduleTypes);
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP", provider);
                params.init(oaepSpec);
                return params;
            } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
                return null;
            }
        }
    }

    public static class Pkcs1SslCipher extends RsaCipher {
        public Pkcs1SslCipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            super("RSA/PKCS1BlockSSLPad", config, moduleTypes, null);
            // No module is given, so the cipher comes from CryptoFactory over moduleTypes.
            createCipher(this.transformation);
        }
    }

    public static class NoPaddingCipher extends RsaCipher {
        public NoPaddingCipher(ProviderConfig config, List<ProviderMode> moduleTypes, CryptoModule module) {
            super("RSA/NoPad", config, moduleTypes, module);
            // Uses the supplied module if non-null, otherwise the module types.
            createCipher(this.transformation);
        }
    }

    public static class Pkcs11Pkcs1Cipher extends RsaCipher {
        public Pkcs11Pkcs1Cipher(ProviderConfig config, List<ProviderMode> moduleTypes) {
            // Both module types and module are null here, so no module or cipher exists until
            // engineInit builds them from the session spec.
            super("RSA/PKCS1", config, null, null);
        }

        @Override
        public void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmParameterSpec,
                SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
            // A close-session spec first closes the current PKCS #11 session, unwrapping a
            // monitored module to reach it, then continues to the session setup below.
            if (algorithmParameterSpec instanceof PKCS11CloseSessionParameterSpec) {
                // Close the session when the (possibly monitored) module is a PKCS #11 module.
                CryptoModule cryptoModule = this.module;

                if (cryptoModule instanceof MonitoredCryptoModule) {
                    MonitoredCryptoModule monitoredModule = (MonitoredCryptoModule) cryptoModule;
                    cryptoModule = monitoredModule.getDelegate();
                }

                if (cryptoModule instanceof com.rsa.crypto.ncm.Pkcs11Module) {
                    com.rsa.crypto.ncm.Pkcs11Module hsmModule = (com.rsa.crypto.ncm.Pkcs11Module) cryptoModule;

                    hsmModule.closeSession();
                }
            } else if (!(algorithmParameterSpec instanceof PKCS11SessionParameterSpec)){
                throw new InvalidAlgorithmParameterException("spec needs to be of class PKCS11SessionParameterSpec.");
            }

            // Each init builds a fresh module and cipher from the session spec. The base init then
            // gets a null spec, so no core parameters reach the cipher.
            this.module = SessionModuleFactory.create(config, (PKCS11SessionParameterSpec) algorithmParameterSpec);
            this.cipher = this.module.newAsymmetricCipher(this.transformation);
            super.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
    }

    public static class Pkcs1Cipher extends RsaCipher {
        public Pkcs1Cipher(ProviderConfig config, List<ProviderMode> moduleTypes, CryptoModule module) {
            super("RSA/PKCS1", config, moduleTypes, module);
            // Creates the cipher right away, from the given module or else from the module types.
            createCipher(this.transformation);
        }
    }
}
