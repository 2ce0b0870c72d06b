package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.ECIESParameterSpec;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * EciesAlgorithmParameters holds the parameters for the ECIES algorithm.
 */
public class EciesAlgorithmParameters extends AlgorithmParametersSpi
        implements Serializable
{
    private static final String INVALID_INPUT_MESSAGE = "Invalid input parameters.";
    private static final String TYPE_MISMATCH_MESSAGE = "ParameterSpec requested does not match the algorithm.";

    private byte[] sharedDataKdf;
    private byte[] sharedDataMac;
    private int keyAgreementAlgorithm = 0;

    public EciesAlgorithmParameters(FipsContextState ctxt)
    {
        super();
    }

    /*
     * Layout: one algorithm byte, a two-byte KDF data length, the KDF data,
     * a two-byte MAC data length and the MAC data.
     */
    private int decode(byte[] input, int tagLength) throws IOException
    {
        // Only 0 and 1 are taken as the key agreement algorithm. Any other leading byte is
        // ignored, the previous value is kept, and decoding goes on.
        if (input[0] == 1 ||
            input[0] == 0)
        {
            keyAgreementAlgorithm = input[0];
        }
        // Offset of the KDF data: one algorithm byte plus the two-byte KDF length.
        int startLength = 3;
        int length      = BigIntegerCodec.bytesToInt(input, 1, 2);
        // The KDF data must fit inside the input before the MAC length is read after it.
        if (tagLength < length + startLength) {
            throw new IOException(INVALID_INPUT_MESSAGE);
        }

        // The MAC length field comes right after the KDF data.
        int macLength = BigIntegerCodec.bytesToInt(input, length + startLength, 2);
        // Now the offset of the MAC data, for example 3 + 2 + 2 = 7 for two bytes of KDF data.
        startLength += length + 2;
        // The MAC data must end exactly at the end of the input, so trailing bytes are rejected.
        // For example: 1 algorithm byte, length 2, 2 KDF bytes, length 3, 3 MAC bytes gives 1 + 2
        // + 2 + 2 + 3 = 10 = tagLength.
        if (macLength + startLength != tagLength) {
            throw new IOException(INVALID_INPUT_MESSAGE);
        }

        sharedDataKdf = new byte [length];
        // startLength - length - 2 steps back over the MAC length field and the KDF data to offset
        // 3.
        System.arraycopy(input, startLength - length - 2, sharedDataKdf, 0, length);
        sharedDataMac = new byte [macLength];
        System.arraycopy(input, startLength, sharedDataMac, 0, macLength);
        startLength += macLength;

        // Total bytes consumed, which always equals tagLength here. engineInit ignores it.
        return startLength;
    }

    /**
     * clear clears sensitive data member variables.
     */
    private void clear()
    {
        // Wipes the arrays in place, so any holder of the same array references sees zeros.
        KeyWiper.SecretWiper.clear(sharedDataKdf);
        KeyWiper.SecretWiper.clear(sharedDataMac);
        keyAgreementAlgorithm = 0;
    }

    /**
     * Returns the internal state as an encoded <code>byte</code> sequence.
     * This feature is unsupported for this class and will always
     * return <code>null</code>.
     *
     * @return a null byte array
     */
    protected byte[] engineGetEncoded()
    {
        // No encoding is produced, so these parameters cannot be exported in encoded form.
        return null;
    }

    /**
     * Returns the internal state as an encoded <code>byte</code> sequence
     * in the specified format.  This feature is unsupported
     * for this class and will always return <code>null</code>.
     *
     * @param format The name of the encoding format
     * @return a null byte array
     */
    protected byte[] engineGetEncoded(String format)
    {
        return null;
    }

    /**
     * Returns an <code>AlgorithmParameterSpec</code>
     * instance from this parameters object.
     *
     * @param paramSpec The class of the object to return
     * @exception InvalidParameterSpecException If an error occurs.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException
    {
        if (paramSpec != ECIESParameterSpec.class) {
            throw new InvalidParameterSpecException(TYPE_MISMATCH_MESSAGE);
        }

        return new ECIESParameterSpec(keyAgreementAlgorithm, sharedDataKdf, sharedDataMac);
    }

    /**
     * Initializes this parameter object using the
     * parameters specified in the AlgorithmParameterSpec passed in to this method.
     *
     * @param paramSpec
     *            {@link ECIESParameterSpec ECIESParameterSpec} containing
     *         all the configured input.
     * @exception InvalidParameterSpecException If an error occurs.
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        // A KeyAgreementParams spec is a request to wipe the state, not to set it.
        if (paramSpec instanceof KeyAgreementParams) {
            clear();
            return;
        }
        if (!(paramSpec instanceof ECIESParameterSpec)) {
            throw new InvalidParameterSpecException(TYPE_MISMATCH_MESSAGE);
        }
        ECIESParameterSpec eciesParams = (ECIESParameterSpec)paramSpec;
        this.keyAgreementAlgorithm = eciesParams.getKeyAgreementAlgorithm();
        this.sharedDataKdf = eciesParams.getSharedData1();
        this.sharedDataMac = eciesParams.getSharedData2();
    }

    /**
     * Imports the specified parameters and
     * decodes them into this parameters object.
     *
     * @param input
     *            the parameters to decode.
     *
     * @throws IOException on incorrectly formatted input parameters.
     */
    protected void engineInit(byte[] input) throws IOException
    {
        // "SharedData" is the only format decode understands.
        engineInit(input, "SharedData");
    }

    /**
     * Imports the specified parameters in
     * the specified format and decodes them into this parameters object.
     *
     * @param input
     *            the parameters to decode.
     * @param format
     *            the format of the parameters.
     *
     * @throws IOException on incorrectly formatted input parameters.
     */
    protected void engineInit(byte[] input, String format) throws IOException
    {
        // Five bytes is the smallest valid input: the algorithm byte plus two empty two-byte
        // length fields.
        if (input == null || input.length < 5 || format == null) {
            throw new IOException(INVALID_INPUT_MESSAGE);
        }

        // The format name is compared case-insensitively.
        if (format.equalsIgnoreCase("SharedData")) {
            decode(input, input.length);
            return;
        }
        throw new IOException(INVALID_INPUT_MESSAGE);
    }

    /**
     * Returns a readable <code>String</code>
     * representation of these ECIES parameters.
     *
     * @return a string representation of the parameters
     */
    protected String engineToString()
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("KeyAgreementAlgorithm=");
        buf.append(keyAgreementAlgorithm);
        buf.append("\n");
        if (sharedDataKdf != null) {
            buf.append("SharedDataKDF=");
            buf.append(ArrayUtil.toHex(sharedDataKdf));
            buf.append("\n");
        }
        if (sharedDataMac != null) {
            buf.append("SharedDataMAC=");
            buf.append(ArrayUtil.toHex(sharedDataMac));
            buf.append("\n");
        }

        if (buf.length() < 1) {
            return null;
        }
        return buf.toString();
    }
}
