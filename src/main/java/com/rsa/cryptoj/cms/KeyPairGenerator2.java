/*
 * Adapts a module KeyPairGenerator delegate to the JCA KeyPairGenerator API, with subclasses
 * supplying parameter building and the algorithm name. The constructor binds the module and
 * delegate. Each initialize variant wraps the caller's random, asks the subclass for
 * AlgorithmParams, and passes both to the delegate; it sets initialized only if the delegate
 * accepts them. generateKeyPair initializes lazily with size 0, then converts the module key pair
 * into JCA keys through PublicKeyWrapper. A PKCS#11 key-generation spec can add attributes, which
 * are applied to the delegate after it is initialized.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.key.KeyAttributeSetter;
import com.rsa.crypto.ncm.key.NativeKeyPairGenerator;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class KeyPairGenerator2 extends KeyPairGenerator implements Serializable {

    static final String PARAMS_INVALID_MSG = "Parameters not valid for key generation algorithm.";
    /**
     * Becomes true only after delegate.initialize returns without an exception; wipe and the
     * KeyAgreementParams path leave it as it is.
     */
    boolean initialized;
    SecureRandom random;
    FipsContextState config;
    CryptoModule module;
    com.rsa.crypto.KeyPairGenerator delegate;

    /**
     * A given module wins. Otherwise devices are tried in order, and the first that supplies the
     * algorithm is bound; if none does, NoSuchAlgorithmException is thrown. If both module and
     * types are null, module and delegate stay null until a subclass sets them.
     */
    protected KeyPairGenerator2(String algorithm,  FipsContextState config, List<DeviceType> types, CryptoModule module)  {
        super(algorithm);
        this.config = config;
        if (module != null){
            this.module = module;
            this.delegate = this.module.newKeyPairGenerator(algorithm);
        } else if (types != null){
            // Use the first device that supports the algorithm.
            for (DeviceType type : types){
                try {
                    this.module = ModuleFactory.getModuleFor(config, type);
                    this.delegate = this.module.newKeyPairGenerator(algorithm);
                    return;
                }
                catch (NoSuchAlgorithmException |ModuleException e) {
                }
            }
            throw new NoSuchAlgorithmException("Algorithm not supported on any devices");
        }
    }

    private void applyKeyAttributes(List<PKCS11KeyAttribute> attrList) {
        if (attrList == null)
            return;
        // The delegate must be a NativeKeyPairGenerator; for any other delegate the cast throws
        // ClassCastException. A null list does nothing.
        KeyAttributeSetter ncmModule = (NativeKeyPairGenerator) delegate;
        for (PKCS11KeyAttribute attr: attrList) {
            ncmModule.setAttribute(attr.getAttributeId(), attr.getValue());
        }
    }

    abstract AlgorithmParams createParams(int keysize, SecureRandom rand);
    abstract AlgorithmParams createParams(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException;
    abstract String algorithmName();

    void wipe(){
        delegate.clearSensitiveData();
    }

    public KeyPair generateKeyPair()
    {
        if (!this.initialized)
        {
            // Size 0 leaves the default to the subclass; for example, the RSA createParams turns 0
            // into 1024.
            initialize(0, null);
        }
        ByteConverter.checkRandom(this.random);
        com.rsa.crypto.KeyPair cryptoKeyPair = this.delegate.generate();
        return new KeyPair(PublicKeyWrapper.toPublicKey(algorithmName(), cryptoKeyPair.getPublic(), this.module), PublicKeyWrapper.toPrivateKey(algorithmName(), cryptoKeyPair.getPrivate(), this.module));
    }
    
    public void initialize(int keysize)
    {
        initialize(keysize, null);
    }

    public void initialize(int keysize, java.security.SecureRandom bouncyRand)
    {
        SecureRandom secureRandom = RandomSource.wrapOrDefault(bouncyRand, this.config);

        // Parameters are built before any field is written, so an exception from createParams
        // leaves random and initialized unchanged.
        AlgorithmParams params = createParams(keysize, secureRandom);

        try {
            this.random = secureRandom;
            this.delegate.initialize(params, secureRandom);
            this.initialized = true;
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            // Rethrown as the unchecked SecurityException because initialize(int, SecureRandom)
            // cannot declare a checked exception.
            throw new SecurityException(e.getMessage());
        }
    }
    
    public void initialize(AlgorithmParameterSpec spec, java.security.SecureRandom bouncyRand)
            throws InvalidAlgorithmParameterException
     {
        if (spec instanceof KeyAgreementParams)
        {
            // Clears the delegate's sensitive data and returns; initialized is not changed.
            wipe();
            return;
        }

        List<PKCS11KeyAttribute> attrList = null;

        if ( spec instanceof PKCS11KeyGenParamSpec ) {
            PKCS11KeyGenParamSpec p11Spec = (PKCS11KeyGenParamSpec)spec;

            attrList = p11Spec.getKeyAttributes();

            AlgorithmParameterSpec keySpec = p11Spec.getKeySpec();

            if ( keySpec == null )
            {
                // With no inner spec, the key strength goes through the size-based path, and
                // attributes are applied only after the delegate has been initialized.
                initialize( p11Spec.getKeyStrength(), bouncyRand );

                applyKeyAttributes( attrList );

                return;
            }
            // The inner spec replaces the wrapper and continues through createParams; the
            // attributes gathered above are applied after initialization.
            spec = keySpec;
        }

        SecureRandom secureRandom = RandomSource.wrapOrDefault(bouncyRand, this.config);
        
        AlgorithmParams params = createParams(spec);

        try
        {
            this.random = secureRandom;

            this.delegate.initialize(params, secureRandom);

            applyKeyAttributes( attrList );

            this.initialized = true;
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException e)
        {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }    

}
