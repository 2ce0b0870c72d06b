/*
 * Converts between a PKCS #8 EncryptedPrivateKeyInfo encoding and its parts, using the same
 * four-container layout in both directions. The layout is a SEQUENCE start, the algorithm
 * identifier held as an already-encoded element, an OCTET STRING with the encrypted key, and an
 * end marker. ASN.1 errors in either direction surface as the unchecked DeviceTypeException, with
 * the parser's message in parentheses.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;

/**
 * Builds and parses PKCS #8 EncryptedPrivateKeyInfo encodings.
 */
public final class Pkcs8Codec {

    /**
     * DER-encodes an EncryptedPrivateKeyInfo from an encoded algorithm
     * identifier and the encrypted key bytes.
     */
    public static byte[] encryptPkcs8(final byte[] alg, final int offset,
            final int length, final byte[] encryptedKey, final int ekOffset, final int ekLen) {
        try {
            final SequenceContainer seq = new SequenceContainer(0, true, 0);
            final EndContainer end = new EndContainer();
            // alg[offset, offset + length) must already be a complete encoding, because it is
            // placed into the sequence as an encoded element. The same 0x3000 argument is used
            // when decoding, so the two methods agree.
            final EncodedContainer algParam = new EncodedContainer(0x3000, true, 0, alg, offset,
                    length);
            final OctetStringContainer octStr = new OctetStringContainer(0, true, 0, encryptedKey,
                    ekOffset, ekLen);
            // Array order is output order; end closes the sequence that seq opens.
            final ASN1Container[] c = {seq, algParam, octStr, end};

            return ASN1.derEncode(c);
        } catch (final ASN_Exception ae) {
            throw new DeviceTypeException("Cannot build the PKCS #8 encrypted key." + " " + "(" + ae.getMessage() + ")");
        }
    }

    /**
     * Returns the offset and length of the encrypted key inside an
     * EncryptedPrivateKeyInfo encoding.
     */
    public static int[] locateEncryptedKey(final byte[] p8, final int offset) {
        final SequenceContainer seq = new SequenceContainer(0);
        final EndContainer end = new EndContainer();
        final EncodedContainer aid = new EncodedContainer(0x3000);
        final OctetStringContainer key = new OctetStringContainer(0);
        final ASN1Container c[] = {seq, aid, key, end};

        try {
            // Decoding fills the containers in place; the algorithm identifier is read but not
            // returned to the caller.
            ASN1.berDecode(p8, offset, c);
        } catch (final ASN_Exception ae) {
            throw new DeviceTypeException("Cannot build the PKCS #8 encrypted key." + " " + "(" + ae.getMessage() + ")");
        }

        // Returns {offset, length} of the octet-string contents as recorded by the decoder, so the
        // caller can read the encrypted key from p8.
        return (new int[] {key.dataOffset, key.dataLen});
    }
}
