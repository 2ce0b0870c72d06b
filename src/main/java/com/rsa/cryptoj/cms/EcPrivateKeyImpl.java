/*
 * Exposes a wrapped com.rsa.crypto elliptic-curve private key as a JCE ECPrivateKey, producing the
 * encoding, curve parameters and private scalar from the underlying key on request. The nested
 * final PKCS#11 subclass serves device-held keys: it deletes them on the device, reports key ID
 * and manufacturer ID, and passes the encoding through ModuleFactory2. It also reports PKCS11Key
 * as the format when no plain encoding exists.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.NativeKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class EcPrivateKeyImpl extends AbstractPrivateKeyImpl implements
    ECPrivateKey
{
    EcPrivateKeyImpl(PrivateKey key, CryptoModule module)
    {
        super(key, module);
    }

    @Override
    public byte[] getEncoded()
    {
        // The name "EC" labels the KeyEncoding output; the inherited equals and hashCode compare
        // these bytes.
        return KeyEncoding.encodeNamedECPrivateKey("EC",
            (com.rsa.crypto.ECPrivateKey)key);
    }
    
    @Override
    public ECParameterSpec getParams()
    {
        // AlgParamsConverter turns the wrapped key's curve parameters into a JCE ECParameterSpec
        // on each call.
        return AlgParamsConverter.toEcParameterSpec(
            ((com.rsa.crypto.ECPrivateKey)key).getParams());
    }

    @Override
    public BigInteger getS()
    {
        // The JCE private value S comes from the wrapped key's D, read as an unsigned magnitude so
        // a leading 0x80 octet stays positive.
        return new BigInteger(
            1,((com.rsa.crypto.ECPrivateKey)key).getD().toOctetString());
    }
    
    /**
     * EC private key held on a PKCS#11 device.
     */
    final static class EcPrivateKeyPkcs11 extends EcPrivateKeyImpl
        implements PKCS11Key
    {

        public EcPrivateKeyPkcs11(PrivateKey key, CryptoModule module)
        {
            super(key, module);
        }
        
        @Override
        public void delete()
        {
            // Only a NativeKey is accepted; any other wrapped key throws ClassCastException here.
            NativeKey nativeKey = (NativeKey)key;
            
            try
            {
                nativeKey.deleteKeyFromDevice();
            }
            catch (CryptoException e)
            {
                // The CryptoException becomes the cause of an unchecked SecurityException.
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getEncoded()
        {
            // The outer class's EC encoding is passed with this key to
            // ModuleFactory2.wrapKeyBytes.
            return ModuleFactory2.wrapKeyBytes(super.getEncoded(), this);
        }

        @Override
        public String getFormat() {
            // This checks the unwrapped outer encoding, not the wrapped one: non-null yields the
            // inherited PKCS#8 name, null yields PKCS11Key.
            return (super.getEncoded() != null) ? super.getFormat() :
                "PKCS11Key";
        }
        
        @Override
        public byte[] getKeyId()
        {
            NativeKey nativeKey = (NativeKey)key;
            
            try
            {
                // EC private keys use BE_INT_3 with BE_INT_3_ALT, the only wrapper here passing
                // the ALT selector.
                return KeyConverter.extractKeyId(nativeKey.getKeyID(),
                    KeyConverter.BE_INT_3, KeyConverter.BE_INT_3_ALT);
            }
            catch (CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        @Override
        public byte[] getManufacturerId() {
            // The same NativeKey cast as delete applies; the ID comes straight from the native
            // key.
            return ((NativeKey)key).getManufacturerID();
        }
    }

}
