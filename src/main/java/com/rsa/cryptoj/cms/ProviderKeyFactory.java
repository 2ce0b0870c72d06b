package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;

/** Factory class that wraps <code>com.rsa.crypto</code> keys in
 provider-compatible key objects.
 */
public class ProviderKeyFactory
{
    /** Wraps a given <code>PrivateKey</code> object with
     a provider-compatible <code>PrivateKey</code> object.  Keys from a
     native module, or native keys, get a PKCS#11 capable wrapper.
     
     @param algId
     String name of the key algorithm.
     
     @param key
     The key to wrap.
     
     @param module
     The <code>CryptoModule</code> for this key object.
     
     @return AbstractPrivateKeyImpl
     The provider-compatible wrapper object, or null if the algorithm
     is not RSA, EC, DH or DSA.
     */
    public static AbstractPrivateKeyImpl wrapPrivateKey(String algId,
                                                        PrivateKey key, CryptoModule module)
    {
        // Computed once up front so every branch below can choose between a PKCS#11 wrapper and a
        // plain one.
        boolean nativeModule = ModuleFactory2.isNativeModule(module);
        AbstractPrivateKeyImpl impl = null;
        
        // Names are matched exactly and case-sensitively; any other string, including null, falls
        // through and returns null.
        if ("RSA".equals(algId))
        {
            // This check comes before the cast to RSAPrivateKey, so a native key never needs CRT
            // information.
            if (key instanceof NativePrivateKey)
                impl = new RsaPrivateKeyImpl.RsaPrivateKeyPkcs11(
                            key, module);
            else if (!((RSAPrivateKey)key).hasCRTInfo())
                if (nativeModule)
                    impl = new RsaPrivateKeyNoCrt.RsaPrivateKeyNoCrtPkcs11(
                                key, module);
                else
                    impl = new RsaPrivateKeyNoCrt(key, module);
            else
                if (nativeModule)
                    impl = new RsaPrivateKeyImpl.RsaPrivateKeyPkcs11(
                                key, module);
                else
                    impl = new RsaPrivateKeyImpl(key, module);
        }
        else if ("EC".equals(algId))
        {
            // A native key gets the PKCS#11 wrapper even when the module is not native.
            if (nativeModule || key instanceof NativePrivateKey)
                impl = new EcPrivateKeyImpl.EcPrivateKeyPkcs11(
                            key, module);
            else
                impl = new EcPrivateKeyImpl(key, module);
        }
        else if ("DH".equals(algId))
        {
            // DH has no PKCS#11 variant, so native modules get the plain wrapper too.
            impl = new DhPrivateKeyImpl(key, module);
        }
        else if ("DSA".equals(algId))
        {
            if (nativeModule || key instanceof NativePrivateKey)
                impl = new DsaPrivateKeyImpl.DsaPrivateKeyPkcs11(
                            key, module);
            else
                impl = new DsaPrivateKeyImpl(key, module);
        }
        
        return impl;
    }
    
    /** Wraps a given <code>PublicKey</code> object with
     a provider-compatible <code>PublicKey</code> object.  Keys from a
     native module get a PKCS#11 capable wrapper.
     
     @param algId
     String name of the key algorithm.
     
     @param key
     The key to wrap.
     
     @param module
     The <code>CryptoModule</code> for this key object.
     
     @return PublicKeyWrapper
     The provider-compatible wrapper object, or null if the algorithm
     is not RSA, EC, DH or DSA.
     */
    public static PublicKeyWrapper wrapPublicKey(String algId, PublicKey key,
                                                 CryptoModule module)
    {
        // Unlike the private side, RSA and DSA public keys are chosen only by module type, not by
        // key class.
        boolean nativeModule = ModuleFactory2.isNativeModule(module);
        PublicKeyWrapper impl = null;
        
        if ("RSA".equals(algId))
        {
            if (nativeModule)
                impl = new RsaPublicKeyImpl.RsaPublicKeyPkcs11(key, module);
            else
                impl = new RsaPublicKeyImpl(key, module);
        }
        else if ("EC".equals(algId))
        {
            if (nativeModule || key instanceof NativePublicKey)
                impl = new EcPublicKeyImpl.EcPublicKeyPkcs11(key, module);
            else
                impl = new EcPublicKeyImpl(key, module);
        }
        else if ("DH".equals(algId))
        {
            // DH public keys always get the plain wrapper, whatever the module.
            impl = new DhPublicKeyImpl(key, module);
        }
        else if ("DSA".equals(algId))
        {
            if (nativeModule)
                impl = new DsaPublicKeyImpl.DsaPublicKeyPkcs11(key, module);
            else
                impl = new DsaPublicKeyImpl(key, module);
        }
        
        return impl;
    }
    
}
