/*
 * Exposes a provider RSA public key through the standard RSAPublicKey interface by casting the
 * wrapped key to com.rsa.crypto.RSAPublicKey for its encoding, modulus and exponent. The nested
 * PKCS#11 subclass also treats the key as a NativeKey for device deletion, key ID and manufacturer
 * ID, and routes its encoding through ModuleFactory2.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.NativeKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSAPublicKey implementation.
 */
class RsaPublicKeyImpl extends PublicKeyWrapper implements RSAPublicKey
{

    public RsaPublicKeyImpl(PublicKey key,
                            CryptoModule module)
    {
        super(key, module);
    }

    @Override
    public byte[] getEncoded()
    {
        return KeyEncoding.encodeRSAPublicKey(
            (com.rsa.crypto.RSAPublicKey)key);
    }

    @Override
    public BigInteger getModulus()
    {
        // Signum 1 reads the octet string of n as an unsigned magnitude, so a modulus whose first
        // byte is 0xC0 does not come out negative. Each call builds a new BigInteger.
        return new BigInteger(
            1,((com.rsa.crypto.RSAPublicKey)key).getN().toOctetString());
    }

    @Override
    public BigInteger getPublicExponent()
    {
        return new BigInteger(
            1,((com.rsa.crypto.RSAPublicKey)key).getE().toOctetString());
    }

    /**
     * RSA public key held on a PKCS#11 device.
     */
    final static class RsaPublicKeyPkcs11 extends RsaPublicKeyImpl implements
        PKCS11Key
    {

        public RsaPublicKeyPkcs11(PublicKey key, CryptoModule module)
        {
            super(key, module);
        }

        @Override
        public void delete()
        {
            NativeKey nativeKey =
                (NativeKey)key;

            try
            {
                nativeKey.deleteKeyFromDevice();
            }
            catch(CryptoException e)
            {
                // Device failures come out as an unchecked SecurityException carrying the
                // CryptoException.
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getEncoded()
        {
            // super.getEncoded() is the plain KeyEncoding output, passed together with this key to
            // ModuleFactory2.wrapKeyBytes.
            return ModuleFactory2.wrapKeyBytes(super.getEncoded(), this);
        }

        @Override
        public String getFormat()
        {
            // Tests the parent encoding rather than the wrapped one, and a null encoding makes the
            // format "PKCS11Key".
            return (super.getEncoded() != null) ? super.getFormat() :
                "PKCS11Key";
        }

        @Override
        public byte[] getKeyId()
        {
            NativeKey nativeKey =
                (NativeKey)key;

            try
            {
                return KeyConverter.extractKeyId(nativeKey.getKeyID(),
                    KeyConverter.BE_INT_2, KeyConverter.BE_INT_0);
            }
            catch(CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getManufacturerId()
        {
            return ((NativeKey)key).getManufacturerID();
        }

    }

}
