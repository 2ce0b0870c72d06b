/*
 * Identifies a message-digest algorithm by name and links it to BER/DER AlgorithmIdentifier
 * encodings and to digest computation. Instances come from a transformation name or from a
 * BER-decoded algorithm ID. Both routes pass the name once as given and once through
 * AlgorithmNames.keepValue. getOutputLength and digestInto hand the inherited name field to
 * DigestUtil, and getEncoded DER-encodes the full name with no parameters.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class DigestAlgId extends AbstractAlgorithm {
    public static DigestAlgId fromTransformation(String algorithm) {
        return new DigestAlgId(algorithm, AlgorithmNames.keepValue(algorithm));
    }

    public static DigestAlgId fromBer(byte[] encoded, int offset) throws JSAFE_UnimplementedException {
        try {
            // Uses the same constant, 11, as findEndOffset and getEncoded, so decoding, skipping
            // and encoding agree.
            String algorithm = AlgorithmID.berDecodeAlgID(encoded, offset,
                11, null);
            return new DigestAlgId(algorithm, AlgorithmNames.keepValue(algorithm));
        } catch (ASN_Exception e) {
            // Malformed input and unsupported algorithms both surface as
            // JSAFE_UnimplementedException, so callers cannot tell them apart.
            throw new JSAFE_UnimplementedException("Could not decode BER("
                + e.getMessage() + ")");
        }
    }

    public static byte[] decodeDigestBytes(byte[] encoded, int offset)
            throws JSAFE_InputException {
        try {
            // Parses a DigestInfo structure and extracts only its digest octet string; the
            // algorithm part is not checked.
            Asn1OctetString digest = (Asn1OctetString)Asn1Builder.parse("DigestInfo", encoded, offset).getField("digest");
            // A missing digest field yields an empty array rather than null.
            if(digest == null) {
				return new byte[0];
			} else {
				return digest.getValue();
			}
        } catch (Asn1Exception e) {
            throw new JSAFE_InputException("Could not decode BER. (" + e.getMessage() + ")");
        }
    }

    public static int findEndOffset(byte[] encoded, final int offset)
            throws JSAFE_UnimplementedException {
        try {
            // Returns the offset just past the AlgorithmIdentifier that starts at offset, so a
            // caller can carry on parsing the next element.
            return AlgorithmID.findNextOffset(encoded, offset,
                11);
        } catch (ASN_Exception e) {
            throw new JSAFE_UnimplementedException(
                "Could not read BER data.(" + e.getMessage() + ")");
        }
    }

    private DigestAlgId(String shortName, String fullName) {
        super(shortName, fullName, null);
    }

    public int getOutputLength(int forInputLength) {
        return DigestUtil.getDigestLength(name, forInputLength);
    }

    public int digestInto(byte[] input, int inputOffset, int inputLength,
            byte[] output, int outputOffset) {
        return DigestUtil.computeDigest(name, input, inputOffset, inputLength,
            output, outputOffset);
    }

    @Override
    public byte[] getEncoded() {
        try {
            return AlgorithmID.derEncodeAlgID(getFullName(),
                11, null, 0, 0);
        } catch (ASN_Exception ase) {
            // Encoding failure returns null instead of throwing, unlike the decoding methods.
            return null;
        }
    }

}
