/*
 * Exposes a wrapped com.rsa.crypto DSA public key as a JCE DSAPublicKey, producing its encoding,
 * domain parameters and Y from the underlying key on each call. The nested final PKCS#11 subclass
 * lets a device-held public key be deleted and identified by key ID and manufacturer ID. It passes
 * its encoding through ModuleFactory2 and turns device CryptoException failures into
 * SecurityException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.NativeKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

class DsaPublicKeyImpl extends PublicKeyWrapper implements DSAPublicKey
{

    public DsaPublicKeyImpl(PublicKey key, CryptoModule module)
    {
        super(key, module);
    }

    @Override
    public byte[] getEncoded()
    {
        // The same "DSAX957" name as the private key is used, so both halves of a pair are
        // labelled alike by KeyEncoding.
        return KeyEncoding.encodeNamedDSAPublicKey("DSAX957",
            (com.rsa.crypto.DSAPublicKey)key);
    }

    @Override
    public DSAParams getParams()
    {
        return AlgParamsConverter
            .toDsaSpec(((com.rsa.crypto.DSAPublicKey)key).getParams());
    }

    @Override
    public BigInteger getY()
    {
        // The octet string is read as an unsigned magnitude; for example, octets 0xFF give 255
        // rather than -1.
        return new BigInteger(1, ((com.rsa.crypto.DSAPublicKey)key).getY()
            .toOctetString());
    }

    /**
     * DSA public key held on a PKCS#11 device.
     */
    final static class DsaPublicKeyPkcs11 extends DsaPublicKeyImpl implements
        PKCS11Key
    {

        public DsaPublicKeyPkcs11(PublicKey key, CryptoModule module)
        {
            super(key, module);
        }

        @Override
        public void delete()
        {
            // The cast fails with ClassCastException unless the wrapped public key is a NativeKey.
            NativeKey nativeKey =
                (NativeKey)key;

            try
            {
                nativeKey.deleteKeyFromDevice();
            }
            catch(CryptoException e)
            {
                // The device error travels as the cause of the unchecked SecurityException.
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getEncoded()
        {
            // The outer DSA public encoding and this key go to ModuleFactory2.wrapKeyBytes, which
            // decides the bytes returned.
            return ModuleFactory2.wrapKeyBytes(super.getEncoded(), this);
        }

        @Override
        public String getFormat()
        {
            // The format depends on the outer, unwrapped encoding: non-null keeps the inherited
            // format name, null reports PKCS11Key.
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
                // Public DSA keys pass BE_INT_2 as the first selector where the private DSA
                // wrapper passes BE_INT_3; the second stays BE_INT_1.
                return KeyConverter.extractKeyId(nativeKey.getKeyID(),
                    KeyConverter.BE_INT_2, KeyConverter.BE_INT_1);
            }
            catch(CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getManufacturerId()
        {
            // This requires a NativeKey, as delete does, and returns the manufacturer ID it
            // reports.
            return ((NativeKey)key).getManufacturerID();
        }

    }

}
