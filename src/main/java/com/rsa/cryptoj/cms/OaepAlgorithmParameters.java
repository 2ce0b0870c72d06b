/*
 * Holds one OAEPParameterSpec and converts it to and from its ASN.1 encoding through
 * DomainParamsCodec. decode and engineInit keep a spec only if its mask generation parameters are
 * MGF1ParameterSpec and its PSource is PSpecified, which lets encode cast those parts without
 * checks. engineGetParameterSpec hands back the stored spec object itself.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * <p>This <code>AlgorithmParametersSpi</code> class supports both BER encoding
 * and <code>javax.crypto.spec.OAEPParameterSpec</code>.
 * </p>
 *
 * Decoding does not require the MGF digest algorithm to match the digest algorithm.
 */
public class OaepAlgorithmParameters extends ParamsBase
{

    private OAEPParameterSpec oaepSpec;

    @Override
    protected String getAlgorithmName()
    {
        return "ASN.1";
    }

    @Override
    void decode(byte[] encoded) throws IOException
    {
        DomainParamsCodec.OaepParams oaepParams;
        try
        {
            // Parsing starts at offset 0; codec failures are wrapped as IOException with the
            // original as cause.
            oaepParams = DomainParamsCodec.decodeOaepParams(encoded, 0);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new IOException(e);
        }

        // Only MGF1 and an explicitly specified label source are accepted, which is what encode
        // can write back.
        if (!oaepParams.maskGenAlgorithm.equals("MGF1"))
        {
            throw new IOException("Unsopported MGF: " + oaepParams.maskGenAlgorithm);
        }

        if (!oaepParams.pSourceAlgorithm.equals("SpecifiedParams"))
        {
            throw new IOException("Unsupported PSource: " + oaepParams.pSourceAlgorithm);
        }


        // A missing label becomes an empty array, so PSource.PSpecified always receives a value.
        oaepSpec = new OAEPParameterSpec(
                oaepParams.hashAlgorithm,
                oaepParams.maskGenAlgorithm,
                new MGF1ParameterSpec(oaepParams.maskHashAlgorithm),
                new PSource.PSpecified(oaepParams.pSource == null ? new byte[0] : oaepParams.pSource));
    }


    @Override
    byte[] encode() throws IOException
    {
        // Requires an earlier init. Both casts succeed because decode and engineInit store only
        // MGF1ParameterSpec and PSpecified.
        String mgfDigest = ((MGF1ParameterSpec)oaepSpec.getMGFParameters()).getDigestAlgorithm();
        PSource.PSpecified pSource = (PSource.PSpecified)oaepSpec.getPSource();
        try
        {
            return DomainParamsCodec.encodeOaepParams(
                    oaepSpec.getDigestAlgorithm(), oaepSpec.getMGFAlgorithm(),
                    mgfDigest,
                    pSource.getAlgorithm(), pSource.getValue());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new IOException(e);
        }

    }

    @Override
    void clear()
    {
        oaepSpec = null;
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
        Class type) throws InvalidParameterSpecException
    {
        if( OAEPParameterSpec.class != type) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        // Returns the same instance given to engineInit or built by decode, or null after clear.
        return oaepSpec;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec param)
            throws InvalidParameterSpecException
    {
        // Null fails this instanceof test and is rejected.
        if (!(param instanceof OAEPParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        
        OAEPParameterSpec toSpec = (OAEPParameterSpec)param;

        // These two checks keep the casts in encode valid.
        if (!(toSpec.getMGFParameters() instanceof MGF1ParameterSpec)) {
            throw new InvalidParameterSpecException("Unsupported MGF parameters: " + toSpec.getMGFParameters().getClass().getName());
        }
        
        if (!(toSpec.getPSource() instanceof PSource.PSpecified)) {
            throw new InvalidParameterSpecException("Unsupported PSource: " + toSpec.getPSource().getClass().getName());
        }

        // Must store the whole spec to return it later
        this.oaepSpec = toSpec;
    }
}
