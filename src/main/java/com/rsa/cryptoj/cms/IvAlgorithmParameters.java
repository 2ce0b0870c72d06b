/*
 * Stores an IV and converts it between a BER OCTET STRING and IvParameterSpec. Every way of
 * setting the IV, whether by decoding or by engineInit, goes through setIv, so the nested
 * AesParameters subclass can enforce its length check in one place.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * <p>This <code>AlgorithmParametersSpi</code> class supports both
 * BER encoding and
 * <code>javax.crypto.spec.IvParameterSpec</code>.
 */
public class IvAlgorithmParameters extends ParamsBase
{
    private static final String ALGORITHM_NAME = "IVParameters";

    private byte[] iv;

    @Override
    protected String getAlgorithmName()
    {
        return ALGORITHM_NAME;
    }

    /*
     * The IV is encoded as a BER OCTET STRING.
     */
    @Override
    void decode(byte[] input) throws IOException
    {
        try {
            // Decoding goes through setIv; a malformed encoding and a rejected IV both surface as
            // the same IOException.
            setIv( ((Asn1OctetString)Asn1Builder.decodeTagged(Asn1Tag.OCTET_STRING, input)).getBytes() );
        } catch (Asn1Exception ae) {
            throw new IOException("Invalid BER encoding.");
        } catch (InvalidParameterSpecException e) {
            throw new IOException("Invalid BER encoding.");
        }
    }

    void setIv(byte[] input) throws InvalidParameterSpecException
    {
        // The base class accepts any array, including null and empty.
        this.iv = input;
    }

    @Override
    byte[] encode()
    {
        return Asn1Builder.toBytes(new Asn1OctetString(iv));
    }

    @Override
    void clear()
    {
        KeyWiper.SecretWiper.clear(this.iv);
    }

    @Override
    public byte[] engineGetEncoded(String format) throws IOException
    {
        // The requested format is ignored; every call takes the superclass path for a null format.
        return super.engineGetEncoded(null);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            Class paramSpec) throws InvalidParameterSpecException
    {
        // KeyAgreementParams is a reset request: it runs clear and returns null.
        if( paramSpec == KeyAgreementParams.class)
        {
            this.clear();
            return null;
        }

        if (IvParameterSpec.class != paramSpec) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        return new IvParameterSpec(iv);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        if (paramSpec instanceof KeyAgreementParams) {
            this.clear();
            return;
        }

        if (!(paramSpec instanceof IvParameterSpec))
        {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        this.setIv(((IvParameterSpec)paramSpec).getIV());
    }

    /**
     * Uses the same encoding and specs as the outer class, reports a different algorithm name, and
     * requires a minimum IV length.
     */
    public static final class AesParameters extends IvAlgorithmParameters
    {
        private static final String ALGORITHM_NAME = "AESParameters";

        @Override
        protected String getAlgorithmName()
        {
            return ALGORITHM_NAME;
        }

        @Override
        void setIv(byte[] input) throws InvalidParameterSpecException
        {
            // A 12-byte IV is refused while 16 or more bytes pass. Null is refused too, including
            // during decoding, where the refusal becomes an IOException.
            if (input == null || input.length < 16) {
                throw new InvalidParameterSpecException("Invalid BER encoding.");
            }
            super.setIv(input);
        }
    }
}
