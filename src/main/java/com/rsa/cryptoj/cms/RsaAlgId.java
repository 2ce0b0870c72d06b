/*
 * Describes an RSA encryption algorithm ID, keeping padding and OAEP details as name segments and
 * extra values in AlgInputParams. IDs come from a transformation string or from a BER
 * AlgorithmIdentifier. The BER route turns a bare RSA into RSA with PKCS1Block02Pad and expands
 * RSA OAEP into six segments built from the decoded OAEP parameters, storing pSpecified in params.
 * isRsa, set once from the first segment, gates most setters and getters; non-RSA IDs get empty
 * encodings and fixed defaults. getEncoded maps the expanded names back to the base names that BER
 * decoding accepts.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.EncodedContainer;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class RsaAlgId extends AbstractAlgorithm {

    private static final String RSA_ALG_NAME = "RSA";
    /**
     * Parameter count reported for non-RSA IDs.
     */
    private static final int DEFAULT_PARAM_COUNT = 3;

    private static final String PKCS1_PAD_NAME = "PKCS1Block02Pad";
    private static final String OAEP_PAD_NAME = "PKCS1V2OAEPPad";
    private static final String OAEP_ERROR_MSG = "Invalid RSA OAEP parameter BER encoding. ";

    private boolean isRsa;

    public static RsaAlgId fromTransformation(CryptoModule cm, String algorithm)
            throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        final String[] nameData = AlgNameParser.splitAlgorithm(algorithm);
        final AlgInputParams params = cm.newAlgInputParams();
        final String fullName = AlgorithmNames.buildRsaName(nameData, params);
        return new RsaAlgId(nameData, fullName, params);
    }

    public static RsaAlgId fromBer(CryptoModule cm, byte[] encoded, int offset)
            throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {

        // Receives the raw parameter bytes of the decoded AlgorithmIdentifier; the OAEP branch
        // reads dataPresent, data and dataOffset from it.
        final EncodedContainer parameters =
            new EncodedContainer(130816);
        String algorithm;
        final AlgInputParams params = cm.newAlgInputParams();
        try {
            algorithm = AlgorithmID.berDecodeAlgID(encoded, offset,
                2, parameters);
        } catch (ASN_Exception ase) {
            throw new JSAFE_UnimplementedException(
                "Could not read BER data. (" + ase.getMessage() + ")");
        }

        // BER-decoded IDs start with blinding 2, the same default that getBlinding and
        // resetBlinding use.
        params.set("blinding", 2);

        if (algorithm.equals(RSA_ALG_NAME)) {
            // Example: "RSA" becomes "RSA/PKCS1Block02Pad", a two-segment name whose padding is
            // segment 1.
            algorithm = RSA_ALG_NAME + "/" + PKCS1_PAD_NAME;
        } else if (algorithm.equals(RSA_ALG_NAME + "/" + OAEP_PAD_NAME)) {
            // OAEP without parameters is rejected, since the segments below cannot be built.
            if (!parameters.dataPresent) {
                throw new JSAFE_UnimplementedException(OAEP_ERROR_MSG);
            }
            algorithm = appendOaepParams(algorithm, parameters.data,
                parameters.dataOffset, params);
        }

        final String[] nameData = AlgNameParser.splitAlgorithm(algorithm);
        final String fullName = AlgorithmNames.buildRsaName(nameData, params);

        return new RsaAlgId(nameData, fullName, params);
    }

    private static String appendOaepParams(String algorithm, byte[] berEncoding,
            int offset, AlgInputParams p) throws JSAFE_UnimplementedException {
        final StringBuffer fullName = new StringBuffer(algorithm);
        try {
            final DomainParamsCodec.OaepParams params = DomainParamsCodec
                .decodeOaepParams(berEncoding, offset);
            // Produces "RSA/PKCS1V2OAEPPad/hash/mgf/mgfHash/pSource": six segments, the layout
            // that the names.length != 6 checks expect.
            fullName.append("/").append(params.hashAlgorithm)
                .append("/").append(params.maskGenAlgorithm)
                .append("/").append(params.maskHashAlgorithm)
                .append("/").append(params.pSourceAlgorithm);

            // The pSource value is not placed in the name, so it is kept in params.
            p.set("pSpecified", params.pSource);

        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException(
                OAEP_ERROR_MSG + e.getMessage());
        }
        return fullName.toString();
    }

    private byte[] derEncodeOaepParams() throws JSAFE_UnimplementedException {
        try {
            final byte[] pSpecified =
                (byte[]) params.get("pSpecified");
            // Reads segments 2 to 5 in the order appendOaepParams wrote them, plus the stored
            // pSpecified.
            return DomainParamsCodec.encodeOaepParams(names[2],
                names[3], names[4], names[5],
                pSpecified);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException(
                "Could not DER encode the OAEP AlgID parameters. "
                    + e.getMessage());
        }
    }

    private RsaAlgId(String[] names, String fullName, AlgInputParams params) {
        super(names, fullName, params);
        // isRsa is set only here, so it stays fixed for the life of the object.
        isRsa = AlgMatcher.isSegmentPrefix(names[0],
            RSA_ALG_NAME);
    }

    public void setBlinding(int blinding) {
        // Non-RSA IDs and values outside 0 to 2 are ignored without error.
        if (!isRsa || blinding < 0 || blinding > 2) {
            return;
        }
        params.set("blinding", blinding);
    }

    public void setPSpecified(byte[] data, int offset, int length) {
        // Only six-segment (OAEP) RSA names accept pSpecified.
        if (!isRsa || names.length != 6) {
            return;
        }
        params.set("pSpecified", ArrayUtil
            .copyRange(data, offset, length));
    }

    public void applyParams(int[] instantiationData) throws JSAFE_InvalidParameterException {
        // RSA-prefixed IDs reject instantiation data; only other IDs store it in params.
        if (AlgMatcher.isSegmentPrefix(
            names[0], RSA_ALG_NAME)) {
            throw new JSAFE_InvalidParameterException("Unexpected parameters.");
        }
        AlgorithmNames.setInstantiationData(instantiationData, params);
    }

    @Override
    public byte[] getEncoded() throws JSAFE_UnimplementedException {
        if (!isRsa) {
            return new byte[0];
        }
        String algorithm = getFullName();
        byte[] parameters = null;
        if (getPadding().equals(OAEP_PAD_NAME)) {
            parameters = derEncodeOaepParams();
            // Example: a full OAEP name is encoded as "RSA/PKCS1V2OAEPPad", with its details moved
            // into the DER parameters.
            algorithm = RSA_ALG_NAME + "/" + OAEP_PAD_NAME;
        } else if (getPadding().equals(PKCS1_PAD_NAME)) {
            // "RSA/PKCS1Block02Pad" is encoded as plain "RSA", the reverse of the mapping in
            // fromBer.
            algorithm = RSA_ALG_NAME;
        }

        try {
            return AlgorithmID.derEncodeAlgID(algorithm,
                2, parameters, 0,
                parameters != null ? parameters.length : 0, true);
        } catch (ASN_Exception ase) {
            throw new JSAFE_UnimplementedException("DER for " + getFullName()
                + " unknown(" + ase.getMessage() + ")");
        }
    }

    public byte[] getPSpecified() {
        if (!isRsa || names.length != 6) {
            return null;
        }
        return AlgParamReader
            .getBytesOrDefault(this.params, "pSpecified", null);
    }

    public String getAlgorithmName() {
        // Returns the part of the first segment before any "-".
        return AlgNameParser.splitBy(names[0],
            "-")[0];
    }

    public String getPadding() {
        if (!isRsa) {
            return "";
        }
        // A one-segment RSA name is treated as having PKCS1Block02Pad padding.
        return names.length == 1 ? PKCS1_PAD_NAME : names[1];
    }

    public String getOaepDigest() {
        if (!isRsa || names.length != 6) {
            return null;
        }
        return names[2];
    }

    public String getMgfName() {
        if (!isRsa || names.length != 6) {
            return null;
        }
        return names[3];
    }

    public String getMgfDigest() {
        if (!isRsa || names.length != 6) {
            return null;
        }
        return names[4];
    }

    public String getPSourceName() {
        if (!isRsa || names.length != 6) {
            return null;
        }
        return names[5];
    }

    public String getKeyType() {
        // Any first segment not matched as RSA is reported as EC.
        if (AlgMatcher.isSegmentPrefix(
            names[0], RSA_ALG_NAME)) {
            return "RSA";
        } else {
            return "EC";
        }
    }

    public int[] toIntArray() {
        if (AlgMatcher.isSegmentPrefix(
            names[0], RSA_ALG_NAME)) {
            return new int[0];
        }
        // Either block may be absent, in which case it adds nothing to the array.
        final byte[] sd1 = AlgParamReader.getBytes(params, "sharedData1");
        final byte[] sd2 = AlgParamReader.getBytes(params, "sharedData2");

        // Each shared-data block is written as its length followed by its bytes as unsigned values.
        final int[] data = new int[(sd1 == null ? 0 : sd1.length + 1)
            + (sd2 == null ? 0 : sd2.length + 1)];
        int n = 0;
        if (sd1 != null) {
            data[n++] = sd1.length;
            for (int i = 0; i < sd1.length; i++) {
                // Adding 256 to negative bytes gives unsigned values: sd1 = {0x01, 0xFF} with no
                // sd2 yields {2, 1, 255}.
                data[n++] = sd1[i] + (sd1[i] < 0 ? 256 : 0);
            }
        }
        if (sd2 != null) {
            data[n++] = sd2.length;
            for (int i = 0; i < sd2.length; i++) {
                data[n++] = sd2[i] + (sd2[i] < 0 ? 256 : 0);
            }
        }

        return data;
    }

    public int[] getExtraInts() {
        return new int[0];
    }

    public int getBlinding() {
        // Non-RSA IDs always report 0; RSA IDs default to 2 when unset.
        return !isRsa ? 0 : AlgParamReader
            .getIntOrDefault(params, "blinding", 2);
    }

    public void resetBlinding() {
        // Restores the same defaults that getBlinding reports.
        params.set("blinding",
                isRsa ? 2 : 0);
    }

    public int getParamCount() {
        // RSA reports its segment count, e.g. 2 for PKCS #1 padding or 6 for OAEP; other IDs
        // report 3.
        return isRsa ? names.length : DEFAULT_PARAM_COUNT;
    }

}
