/*
 * Presents a wrapped com.rsa.crypto Diffie-Hellman public key through the JCE DHPublicKey
 * interface. Each call casts the inherited key field to the DH public type and converts its
 * encoding, parameters or public value into JCE form.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

class DhPublicKeyImpl extends PublicKeyWrapper implements DHPublicKey
{
    public DhPublicKeyImpl(PublicKey key, CryptoModule module)
    {
        super(key, module);
    }
    
    /**
     * A fixed JCE name is returned instead of the wrapped key's own algorithm name.
     */
    @Override
    public String getAlgorithm()
    {
        return "DiffieHellman";
    }
    
    @Override
    public byte[] getEncoded()
    {
        return
            KeyEncoding.encodeDHPublicKey((com.rsa.crypto.DHPublicKey)key);
    }
    
    @Override
    public DHParameterSpec getParams()
    {
        PQGParams params = ((com.rsa.crypto.DHPublicKey)key).getParams();
        
        // DHParams with a non-null Q selects the X9.42 spec; any other PQGParams, or a null Q,
        // falls back to the DHParameterSpec conversion.
        if ((params instanceof DHParams) && ((DHParams)params).getQ() != null)
            return AlgParamsConverter.toX942DhSpec(params);
        else
            return AlgParamsConverter.toDhParameterSpec(params);
    }
    
    @Override
    public BigInteger getY()
    {
        // Sign 1 keeps Y non-negative even when its first octet has the high bit set.
        return new BigInteger(
                   1,((com.rsa.crypto.DHPublicKey)key).getY().toOctetString());
    }
    
}
