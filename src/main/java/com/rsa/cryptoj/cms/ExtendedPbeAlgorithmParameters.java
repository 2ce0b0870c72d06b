/*
 * Holds a PBE salt, iteration count and IV, and moves them between the PBEWithIvParams ASN.1
 * sequence and spec objects. decode and encode both use the same named template, while engineInit
 * and engineGetParameterSpec cover the spec side. One stored state can be read back as an
 * ExtendedPBEParameterSpec, a PBEParameterSpec or an IvParameterSpec.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.ExtendedPBEParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>This <code>AlgorithmParametersSpi</code> class supports both
 * BER encoding and
 * <code>ExtendedPBEParameterSpec</code>.
 */
public final class ExtendedPbeAlgorithmParameters extends ParamsBase
{
    /**
     * decode and encode share this template name, so bytes produced by encode parse back with
     * decode.
     */
    private static final String    IV_PARAMS_NAME        = "PBEWithIvParams";
    private static final String    EXTENDED_NAME         = "ExtendedPBEParameters";

    private byte[] salt;
    private int iterationCount;
    private byte[] iv;

    @Override
    protected String getAlgorithmName()
    {
        return EXTENDED_NAME;
    }

    /*
     * PBEWithIvParams ::= SEQUENCE {
     *   salt           OCTET STRING,
     *   iterations     INTEGER,
     *   iv             OCTET STRING }
     */
    @Override
    void decode(byte[] input) throws IOException
    {
        /* The shortest valid encoded
           PBEParameter is at least 3 bytes */
        if (input == null || input.length < 3) {
            // Inputs shorter than three bytes are refused before the ASN.1 parser sees them.
            throw new IOException("Invalid BER encoding.");
        }

        try {
            SequenceValue pbeParams;

            // Fields are fetched by identifier from the decoded sequence, so their order comes
            // from the template; only Asn1Exception is turned into IOException.
            pbeParams = (SequenceValue)Asn1Builder.decodeNamed(IV_PARAMS_NAME, input);
            Asn1OctetString saltValue = (Asn1OctetString)pbeParams.getByIdentifier("salt");
            this.salt = saltValue.getBytes();
            Asn1Integer iterValue = (Asn1Integer)pbeParams.getByIdentifier("iterations");
            this.iterationCount = iterValue.toInt();
            Asn1OctetString ivValue = (Asn1OctetString)pbeParams.getByIdentifier("iv");
            this.iv = ivValue.getBytes();
        } catch (Asn1Exception ae) {
            throw new IOException("Invalid BER encoding.");
        }
    }

    @Override
    byte[] encode()
    {
        // Values must be added in the template's field order: salt, then the iteration count boxed
        // as Integer, then the IV.
        List<Object> values = new ArrayList<Object>();
        values.add(this.salt);
        values.add(Integer.valueOf(this.iterationCount));
        values.add(this.iv);
        Asn1Value value = Asn1Builder.buildNamed(IV_PARAMS_NAME, values);
        return Asn1Builder.toBytes(value);
    }

    @Override
    void clear()
    {
        this.iterationCount = 0;
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
        Class paramSpec) throws InvalidParameterSpecException
    {
        // Requesting KeyAgreementParams acts as a reset: it runs clear and returns null.
        if( paramSpec == KeyAgreementParams.class)
        {
            this.clear();
            return null;
        }

        if (ExtendedPBEParameterSpec.class == paramSpec) {
            return new ExtendedPBEParameterSpec(salt, iterationCount, iv);
        }

        // PBEParameterSpec gets only the salt and count and leaves out the IV; IvParameterSpec
        // below gets the IV alone.
        if (PBEParameterSpec.class == paramSpec) {
            return new PBEParameterSpec(salt, iterationCount);
        }

        if (IvParameterSpec.class == paramSpec) {
            return new IvParameterSpec(iv);
        }
        else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        if (paramSpec instanceof KeyAgreementParams) {
            this.clear();
            return;
        }

        // Only the extended spec is accepted here, even though a plain PBEParameterSpec can be
        // read back out; null also fails this check.
        if (!(paramSpec instanceof ExtendedPBEParameterSpec)) {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }

        ExtendedPBEParameterSpec pbeParamSpec = (ExtendedPBEParameterSpec) paramSpec;

        this.salt = pbeParamSpec.getSalt();
        this.iterationCount = pbeParamSpec.getIterationCount();
        this.iv = pbeParamSpec.getIV();
    }
}
