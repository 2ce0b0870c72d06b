/*
 * Exposes a wrapped com.rsa.crypto DSA private key as a JCE DSAPrivateKey, converting its
 * encoding, domain parameters and X on demand. A nested final subclass adds the PKCS11Key
 * operations for device-held keys: deleting the key on the device, reporting its key ID and
 * manufacturer ID, and routing the encoding through ModuleFactory2. Device failures reach callers
 * as SecurityException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.NativeKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

class DsaPrivateKeyImpl extends AbstractPrivateKeyImpl implements DSAPrivateKey
{

    DsaPrivateKeyImpl(PrivateKey key, CryptoModule module)
    {
        super(key, module);
    }

    @Override
    public byte[] getEncoded()
    {
        // The name "DSAX957" shapes the KeyEncoding output, and the base equals and hashCode
        // compare those bytes, so changing it can change key equality.
        return KeyEncoding.encodeNamedDSAPrivateKey("DSAX957",
            (com.rsa.crypto.DSAPrivateKey)key);
    }

    @Override
    public DSAParams getParams()
    {
        return AlgParamsConverter
            .toDsaSpec(((com.rsa.crypto.DSAPrivateKey)key).getParams());
    }

    @Override
    public BigInteger getX()
    {
        // Signum 1 makes the conversion unsigned, so a leading octet of 0x80 or more cannot yield
        // a negative X.
        return new BigInteger(1, ((com.rsa.crypto.DSAPrivateKey)key).getX()
            .toOctetString());
    }

    /**
     * DSA private key held on a PKCS#11 device.
     */
    final static class DsaPrivateKeyPkcs11 extends DsaPrivateKeyImpl
        implements PKCS11Key
    {
        public DsaPrivateKeyPkcs11(PrivateKey key, CryptoModule module)
        {
            super(key, module);
        }

        @Override
        public void delete()
        {
            // The wrapped key must be a NativeKey; any other key makes this cast throw
            // ClassCastException.
            NativeKey nativeKey =
                (NativeKey)key;

            try
            {
                nativeKey.deleteKeyFromDevice();
            }
            catch(CryptoException e)
            {
                // The CryptoException is kept as the cause of an unchecked SecurityException.
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getEncoded()
        {
            // The plain DSA encoding from the outer class is handed to ModuleFactory2.wrapKeyBytes
            // together with this key.
            return ModuleFactory2.wrapKeyBytes(super.getEncoded(), this);
        }

        @Override
        public String getFormat()
        {
            // This tests the outer class's unwrapped encoding, not this class's getEncoded. A
            // non-null result gives the inherited PKCS#8 name and null gives PKCS11Key; each call
            // encodes the key again.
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
                // This wrapper uses BE_INT_3 and BE_INT_1 here, while the DSA public wrapper
                // passes BE_INT_2 and BE_INT_1.
                return KeyConverter.extractKeyId(nativeKey.getKeyID(),
                    KeyConverter.BE_INT_3, KeyConverter.BE_INT_1);
            }
            catch(CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getManufacturerId()
        {
            // The same NativeKey cast requirement as delete applies; the ID is read directly from
            // the native key.
            return ((NativeKey)key).getManufacturerID();
        }

    }

}
