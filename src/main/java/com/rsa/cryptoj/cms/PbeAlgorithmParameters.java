/*
 * Holds a PBE salt and iteration count and converts them between the pkcs-12PbeParams ASN.1
 * sequence and PBEParameterSpec. decode and encode share the named template, so encoded output
 * parses back with decode; engineInit and engineGetParameterSpec cover the spec side.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>This <code>AlgorithmParametersSpi</code> class supports BER encoding and
 * <code>javax.crypto.spec.PBEParameterSpec</code>.
 */
public final class PbeAlgorithmParameters extends ParamsBase
{
    private static final String PKCS12_NAME       = "pkcs-12PbeParams";
    private static final String PBE_NAME          = "PBEParameters";

    private byte[] salt;
    private int iterationCount;

    @Override
    protected String getAlgorithmName()
    {
        return PBE_NAME;
    }

    @Override
    void decode(byte[] input) throws IOException
    {
        /* The shortest valid encoded
           PBEParameter is at least 2 bytes */
        if (input == null || input.length < 2) {
            // Rejects null or one-byte input before the parser runs.
            throw new IOException("Invalid BER encoding.");
        }

        try {
            SequenceValue pbeParams;


            // Fields are read by identifier from the decoded sequence; only Asn1Exception is
            // turned into IOException.
            pbeParams = (SequenceValue)Asn1Builder.decodeNamed(PKCS12_NAME, input);
            Asn1OctetString saltValue = (Asn1OctetString)pbeParams.getByIdentifier("salt");
            this.salt = saltValue.getBytes();
            Asn1Integer iterValue = (Asn1Integer)pbeParams.getByIdentifier("iterations");
            this.iterationCount = iterValue.toInt();
        }catch (Asn1Exception ae) {
            throw new IOException("Invalid BER encoding.");
        }
    }

    @Override
    byte[] encode()
    {
        // Values follow the template order: salt, then the count boxed as Integer.
        List<Object> values = new ArrayList<Object>();
        values.add(this.salt);
        values.add(Integer.valueOf(this.iterationCount));
        Asn1Value value = Asn1Builder.buildNamed(PKCS12_NAME,values);
        return Asn1Builder.toBytes(value);
    }

    @Override
    void clear()
    {
        // Passes the salt to KeyWiper.SecretWiper.clear and sets the count to zero.
        KeyWiper.SecretWiper.clear(this.salt);
        this.iterationCount = 0;
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
    {
        // KeyAgreementParams works as a reset request: it clears state and returns null instead of
        // a spec.
        if( paramSpec == KeyAgreementParams.class)
        {
            this.clear();
            return null;
        }

        if (PBEParameterSpec.class != paramSpec) {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
        return new PBEParameterSpec(salt, iterationCount);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        if (paramSpec instanceof KeyAgreementParams) {
            this.clear();
            return;
        }

        // Any other spec type is refused, and so is null.
        if (!(paramSpec instanceof PBEParameterSpec)) {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
        PBEParameterSpec pbeParamSpec = (PBEParameterSpec)paramSpec;

        // Both values are taken as the spec returns them.
        this.salt = pbeParamSpec.getSalt();
        this.iterationCount = pbeParamSpec.getIterationCount();
    }
}
