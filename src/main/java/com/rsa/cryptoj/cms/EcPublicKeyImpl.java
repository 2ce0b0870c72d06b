/*
 * Exposes a provider EC public key through the standard ECPublicKey interface by casting the
 * wrapped key to com.rsa.crypto.ECPublicKey for its encoding, domain parameters and public point.
 * The nested PKCS#11 subclass also treats the key as a NativeKey for deletion, key ID and
 * manufacturer ID, and routes its encoding through ModuleFactory2.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.NativeKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class EcPublicKeyImpl extends PublicKeyWrapper implements ECPublicKey
{
    public EcPublicKeyImpl(PublicKey key, CryptoModule module)
    {
        super(key, module);
    }

    @Override
    public byte[] getEncoded()
    {
        return KeyEncoding.encodeECPublicKey(
            (com.rsa.crypto.ECPublicKey)key);
    }
    
    @Override
    public ECParameterSpec getParams()
    {
        return AlgParamsConverter.toEcParameterSpec(
            ((com.rsa.crypto.ECPublicKey)key).getParams());
    }

    @Override
    public ECPoint getW()
    {
        // Stays null when the key has no public point, so getW can return null.
        ECPoint w = null;
        com.rsa.crypto.ECPoint pubPoint = 
            ((com.rsa.crypto.ECPublicKey)key).getPublicPoint();
        if (pubPoint != null)
        {
            // Signum 1 reads the bytes as unsigned, so a coordinate starting with byte 0x80
            // becomes 128, not a negative number.
            BigInteger x = new BigInteger(1, pubPoint.getX());
            BigInteger y = new BigInteger(1, pubPoint.getY());
            w = new ECPoint(x, y);
        }
        
        return w;
    }
    
    /**
     * EC public key held on a PKCS#11 device.
     */
    final static class EcPublicKeyPkcs11 extends EcPublicKeyImpl
        implements PKCS11Key
    {
        public EcPublicKeyPkcs11(PublicKey key, CryptoModule module)
        {
            super(key, module);
        }
        
        @Override
        public void delete()
        {
            NativeKey nativeKey = (NativeKey)key;
            
            try
            {
                nativeKey.deleteKeyFromDevice();
            }
            catch (CryptoException e)
            {
                // Checked device errors come out as an unchecked SecurityException with the
                // CryptoException as its cause.
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getEncoded()
        {
            return ModuleFactory2.wrapKeyBytes(super.getEncoded(), this);
        }

        @Override
        public String getFormat() {
            // Computes the parent encoding only to test it, and when it is null reports the format
            // as "PKCS11Key".
            return (super.getEncoded() != null) ? super.getFormat() :
                "PKCS11Key";
        }
        
        @Override
        public byte[] getKeyId()
        {
            NativeKey nativeKey = (NativeKey)key;
            
            try
            {
                // The second KeyConverter constant here is BE_INT_3_ALT, where the RSA variant
                // passes BE_INT_0.
                return KeyConverter.extractKeyId(nativeKey.getKeyID(),
                    KeyConverter.BE_INT_2, KeyConverter.BE_INT_3_ALT);
            }
            catch (CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getManufacturerId() {
            return ((NativeKey)key).getManufacturerID();
        }
    }

}
