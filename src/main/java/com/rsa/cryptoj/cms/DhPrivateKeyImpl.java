/*
 * Presents a wrapped com.rsa.crypto Diffie-Hellman private key through the JCE DHPrivateKey
 * interface, casting the inherited key field to the DH private type on each call. The encoding
 * comes from KeyEncoding, so the inherited equals and hashCode work on those bytes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

class DhPrivateKeyImpl extends AbstractPrivateKeyImpl implements DHPrivateKey
{
    DhPrivateKeyImpl(PrivateKey key,
                     CryptoModule module)
    {
        super(key, module);
    }

    /**
     * A fixed JCE name replaces the underlying key's own algorithm name, which the base class
     * would otherwise return.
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
            KeyEncoding.encodeDHPrivateKey((com.rsa.crypto.DHPrivateKey)key);
    }

    @Override
    public DHParameterSpec getParams()
    {
        PQGParams params = ((com.rsa.crypto.DHPrivateKey)key).getParams();

        // The X9.42 spec is used only for DHParams with a non-null Q; plain PQGParams, or DHParams
        // whose Q is null, take the DHParameterSpec conversion.
        if ((params instanceof DHParams) && params.getQ() != null)
            return AlgParamsConverter.toX942DhSpec(params);
        else
            return AlgParamsConverter.toDhParameterSpec(params);
    }

    @Override
    public BigInteger getX()
    {
        // Signum 1 reads the octets as an unsigned magnitude, so a leading byte 0x80 gives 128,
        // not a negative X.
        return new BigInteger(
            1,((com.rsa.crypto.DHPrivateKey)key).getX().toOctetString());
    }

}
