/*
 * Encodes and decodes a PKCS #11 key blob with one fixed ASN.1 template. An outer SET holds a
 * SEQUENCE of the PKCS11Key OID and a SET; that inner SET holds a SEQUENCE of a version, the
 * handle and the key data as octet strings. Both methods list the containers in the same order, so
 * a change to one template must be mirrored in the other.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OIDList;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.asn1.SetContainer;

public final class PKCS11KeyCodec {

    private PKCS11KeyCodec() {}

    /**
     * Encode a PKCS #11 key blob.
     *
     * @param handle  The handle bytes.
     * @param keyData The key data blob
     * @return A byte array containing the ASN.1 encoded PKCS #11 key.
     */
    public static byte[] encodePKCS11Key(byte[] handle, byte[] keyData) throws ASN_Exception {
        // The containers are listed flat, and each EndContainer closes the most recently opened
        // constructed container.
        SetContainer tok = new SetContainer(8462336);
        SequenceContainer ots = new SequenceContainer(0);
        byte[] obj = OIDList.getOID("PKCS11Key", 100);
        OIDContainer oid = new OIDContainer(0, true, 0, obj, 0, obj.length);
        SetContainer enc = new SetContainer(0);
        SequenceContainer seq = new SequenceContainer(0);
        // The version is always encoded as 1.
        IntegerContainer asnInteger = new IntegerContainer(0, true, 0, 1);
        OctetStringContainer handle1 = new OctetStringContainer(0, true, 0, handle, 0, handle.length);
        OctetStringContainer keyData1 = new OctetStringContainer(0, true, 0, keyData, 0, keyData.length);

        // Four containers are opened (tok, ots, enc, seq), so four EndContainers close seq, enc,
        // ots and tok in that order.
        ASN1Container[] con = {tok, ots, oid, enc, seq, asnInteger, handle1, keyData1,
                new EndContainer(), new EndContainer(), new EndContainer(), new EndContainer()};

        return ASN1.derEncode(con);
    }

    /**
     * Decode a PKCS #11 key blob.
     *
     * @param key The ASN.1 encoded PKCS #11 key blob.
     * @return A byte[2][] containing the handle and the key data from
     *         the key blob.
     */
    public static byte[][] decodePKCS11Key(byte[] key) {
        byte[][] ret = new byte[2][];
        SetContainer tok = new SetContainer(8462336);
        SequenceContainer ots = new SequenceContainer(0);
        OIDContainer oid = new OIDContainer(0, 100);
        SetContainer enc = new SetContainer(0);
        SequenceContainer seq = new SequenceContainer(0);
        IntegerContainer ver = new IntegerContainer(0);
        OctetStringContainer handle = new OctetStringContainer(0);
        OctetStringContainer outkey = new OctetStringContainer(0);

        ASN1Container[] con = {tok, ots, oid, enc, seq, ver, handle, outkey,
                new EndContainer(), new EndContainer(), new EndContainer(), new EndContainer()};

        try {
            // Decoding fills each container in place with the data, offset and length of its
            // field.
            ASN1.berDecode(key, 0, con);
        } catch (ASN_Exception ae) {
            throw new SecurityException("Could not ASN.1 decode key.", ae);
        }
        byte[] obj = OIDList.getOID("PKCS11Key", 100);
        // The decoded OID must equal the PKCS11Key OID byte for byte, or the blob is rejected.
        if (!ArrayUtil.rangeEquals(oid.data, oid.dataOffset, oid.dataLen, obj, 0, obj.length)) {
            throw new SecurityException("OID not of type PKCS11Key");
        }

        // The handle and key bytes are copied out of the decoded ranges into new arrays of exactly
        // their lengths.
        ret[0] = new byte[handle.dataLen];
        System.arraycopy(handle.data, handle.dataOffset, ret[0], 0, ret[0].length);
        ret[1] = new byte[outkey.dataLen];
        System.arraycopy(outkey.data, outkey.dataOffset, ret[1], 0, ret[1].length);
        return ret;
    }
}
