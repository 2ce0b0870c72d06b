/*
 * Maps algorithm OIDs to JCE names. RSA OIDs become cipher transformation strings, and symmetric
 * cipher OIDs map to a fixed table of algorithm, mode and padding names with key sizes.
 * CIPHER_SPECS is built once at class load and shared, and getCipherSpec hands out its entries
 * directly unless CFB parameters call for a derived copy. getAlgorithmParams turns DER parameter
 * bytes for the same OIDs into a javax.crypto parameter spec, choosing the decoding from the
 * entry's names, so each table entry and its parameter format must agree.
 */
package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

public final class AlgorithmNames2 {
    private static final String DES_NAME = "DES";
    private static final String DESEDE_NAME = "DESede";
    private static final String AES_NAME = "AES";
    private static final String ECB_MODE = "ECB";
    private static final String NO_PADDING = "NoPadding";
    private static final String OFB_MODE = "OFB";
    private static final String CFB_MODE = "CFB";
    private static final String PKCS5_PADDING = "PKCS5Padding";
    private static final String CBC_MODE = "CBC";
    private static final String DESX_NAME = "DESX";
    /**
     * Keyed by OID. Each value holds one to three name parts and a key size in bits, which stays 0
     * for entries built without one.
     */
    private static final Map<AlgorithmOid, CipherSpec> CIPHER_SPECS = AlgorithmNames2.buildCipherSpecs();

    /**
     * Returns a cipher transformation rather than a signature name: RSA for plain RSA encryption,
     * an OAEP transformation for RSAES-OAEP, and null for any other OID.
     */
    public static String getSignatureAlgorithmName(AlgorithmOid oid, byte[] params) {
        String transform = null;
        if (oid.equals(AlgorithmOid.RSA_ENCRYPTION)) {
            transform = "RSA";
        } else if (oid.equals(AlgorithmOid.RSAES_OAEP)) {
            // This default stands when no parameters are given or the hash element is absent.
            transform = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
            if (params != null) {
                Asn1Node2 root = Asn1Builder.decode("RSAES-OAEP-params", params, 0);
                // Element 1 is the mask generation algorithm. Anything other than MGF1 makes the
                // result null, as does MGF1 with a hash other than SHA-1.
                Asn1Node2 maskGenElem = root.getElement(1);
                if (maskGenElem != null) {
                    if (!maskGenElem.getElement(0).equals(AlgorithmOid.MGF1.getObjectIdentifier())) {
                        return null;
                    }
                    // The MGF1 parameters are a hash AlgorithmIdentifier, re-decoded from its
                    // bytes so its OID in element 0 can be compared.
                    Asn1Constructed maskGenParams = (Asn1Constructed)maskGenElem.getElement(1);
                    if (maskGenParams != null && !Asn1Builder.decode("AlgorithmIdentifier", maskGenParams.copyBytes(), 0).getElement(0).equals(AlgorithmOid.SHA1.getObjectIdentifier())) {
                        return null;
                    }
                }
                // Element 0 is the OAEP hash, and its resolved name is spliced into the
                // transformation. For example, a name of SHA256 gives
                // RSA/ECB/OAEPWithSHA256AndMGF1Padding.
                Asn1Node2 hashElem = root.getElement(0);
                if (hashElem != null) {
                    transform = "RSA/ECB/OAEPWith" + new AlgorithmIdentifier(hashElem).getName() + "AndMGF1Padding";
                }
            }
        }
        return transform;
    }

    /**
     * AES entries carry key sizes. DES, DESede, DESX, RC5, RC2 and RC4 entries keep key size 0.
     * RC4 has a single name, so its transformation is just RC4.
     */
    private static Map<AlgorithmOid, CipherSpec> buildCipherSpecs() {
        HashMap<AlgorithmOid, CipherSpec> specs = new HashMap<AlgorithmOid, CipherSpec>();
        specs.put(AlgorithmOid.AES128_ECB, new CipherSpec(new String[]{"AES", "ECB", "NoPadding"}, 128));
        specs.put(AlgorithmOid.AES192_ECB, new CipherSpec(new String[]{"AES", "ECB", "NoPadding"}, 192));
        specs.put(AlgorithmOid.AES256_ECB, new CipherSpec(new String[]{"AES", "ECB", "NoPadding"}, 256));
        specs.put(AlgorithmOid.AES128_CBC, new CipherSpec(new String[]{"AES", "CBC", "PKCS5Padding"}, 128));
        specs.put(AlgorithmOid.AES192_CBC, new CipherSpec(new String[]{"AES", "CBC", "PKCS5Padding"}, 192));
        specs.put(AlgorithmOid.AES256_CBC, new CipherSpec(new String[]{"AES", "CBC", "PKCS5Padding"}, 256));
        specs.put(AlgorithmOid.AES128_OFB, new CipherSpec(new String[]{"AES", "OFB", "NoPadding"}, 128));
        specs.put(AlgorithmOid.AES192_OFB, new CipherSpec(new String[]{"AES", "OFB", "NoPadding"}, 192));
        specs.put(AlgorithmOid.AES256_OFB, new CipherSpec(new String[]{"AES", "OFB", "NoPadding"}, 256));
        specs.put(AlgorithmOid.AES128_CFB, new CipherSpec(new String[]{"AES", "CFB", "NoPadding"}, 128));
        specs.put(AlgorithmOid.AES192_CFB, new CipherSpec(new String[]{"AES", "CFB", "NoPadding"}, 192));
        specs.put(AlgorithmOid.AES256_CFB, new CipherSpec(new String[]{"AES", "CFB", "NoPadding"}, 256));
        specs.put(AlgorithmOid.DESEDE_CBC, new CipherSpec(new String[]{"DESede", "CBC", "PKCS5Padding"}));
        specs.put(AlgorithmOid.DESX_CBC, new CipherSpec(new String[]{"DESX", "CBC", "PKCS5Padding"}));
        specs.put(AlgorithmOid.DES_CFB, new CipherSpec(new String[]{"DES", "CFB", "NoPadding"}));
        specs.put(AlgorithmOid.DES_ECB, new CipherSpec(new String[]{"DES", "ECB", "NoPadding"}));
        specs.put(AlgorithmOid.DES_CBC, new CipherSpec(new String[]{"DES", "CBC", "PKCS5Padding"}));
        specs.put(AlgorithmOid.RC5_CBC_PAD, new CipherSpec(new String[]{"RC5", "CBC", "PKCS5Padding"}));
        specs.put(AlgorithmOid.RC2_CBC, new CipherSpec(new String[]{"RC2", "CBC", "PKCS5Padding"}));
        specs.put(AlgorithmOid.RC4, new CipherSpec(new String[]{"RC4"}));
        return specs;
    }

    /**
     * Returns null when no bytes are given. Otherwise oid has to be a key of CIPHER_SPECS, since
     * the entry is read without a null test. Single-name entries such as RC4, and ECB entries,
     * give null.
     */
    public static AlgorithmParameterSpec getAlgorithmParams(AlgorithmOid oid, byte[] paramBytes) {
        if (paramBytes == null) {
            return null;
        }
        CipherSpec spec = CIPHER_SPECS.get(oid);
        if (spec.names.length != 3) {
            return null;
        }
        // RC2 is matched by name alone, and the table's only RC2 entry uses CBC.
        if (spec.names[0].equals("RC2")) {
            Asn1Node2 root = Asn1Builder.decode("RC2CBCParameter", paramBytes, 0);
            // Element 0 is the RC2 version, mapped to effective key bits; the IV in element 1 is
            // optional.
            int effectiveKeyBits = ByteUtil2.versionToEffectiveBits(((Asn1Integer)root.getElement(0)).toInt());
            Asn1OctetString iv = (Asn1OctetString)root.getElement(1);
            return iv != null ? new RC2ParameterSpec(effectiveKeyBits, iv.getOctets()) : new RC2ParameterSpec(effectiveKeyBits);
        }
        if (spec.names[0].equals("RC5") && spec.names[1].equals("CBC") && spec.names[2].equals("PKCS5Padding")) {
            Asn1Node2 root = Asn1Builder.decode("RC5-CBC-Parameters", paramBytes, 0);
            // Elements 0 to 2 are version, rounds and block size in bits; RC5ParameterSpec takes
            // the word size, which is half the block size. Element 3 is an optional IV.
            Asn1OctetString iv = (Asn1OctetString)root.getElement(3);
            // For example, a block size of 64 bits becomes a word size of 32.
            return iv != null ? new RC5ParameterSpec(((Asn1Integer)root.getElement(0)).toInt(), ((Asn1Integer)root.getElement(1)).toInt(), ((Asn1Integer)root.getElement(2)).toInt() / 2, iv.getOctets()) : new RC5ParameterSpec(((Asn1Integer)root.getElement(0)).toInt(), ((Asn1Integer)root.getElement(1)).toInt(), ((Asn1Integer)root.getElement(2)).toInt() / 2);
        }
        // CBC and OFB parameters are a bare OCTET STRING holding the IV, decoded directly by tag.
        if (spec.names[1].equals("CBC") || spec.names[1].equals("OFB")) {
            Asn1OctetString iv = (Asn1OctetString)Asn1Builder.decodeAs(Asn1Tag.OCTET_STRING, paramBytes, 0);
            return new IvParameterSpec(iv.getOctets());
        }
        if (spec.names[1].equals("CFB")) {
            // CFB parameters are a structure whose element 0 is read as the IV here.
            Asn1Node2 root = Asn1Builder.decode("CFBParameters", paramBytes, 0);
            Asn1OctetString iv = (Asn1OctetString)root.getElement(0);
            return new IvParameterSpec(iv.getOctets());
        }
        // Reached for ECB entries, which take no IV.
        return null;
    }

    /**
     * Returns null for OIDs not in the table. Returns the shared entry itself when there are no
     * parameters or the mode is not CFB.
     */
    public static CipherSpec getCipherSpec(AlgorithmOid oid, byte[] paramBytes) {
        CipherSpec cipherSpec = CIPHER_SPECS.get(oid);
        if (cipherSpec == null) {
            return null;
        }
        if (paramBytes == null) {
            return cipherSpec;
        }
        if (cipherSpec.names[1].equals("CFB")) {
            Asn1Node2 root = Asn1Builder.decode("CFBParameters", paramBytes, 0);
            Asn1Integer feedBackBits = (Asn1Integer)root.getElement(1);
            // work on a copy so the shared table entry keeps its plain mode name
            String[] names = cipherSpec.names.clone();
            // The feedback size from element 1 is appended to the mode. For example, AES256_CFB
            // with 8 gives AES, CFB8, NoPadding with key size 256.
            names[1] = names[1] + feedBackBits.toInt();
            return new CipherSpec(names, cipherSpec.keySize);
        }
        return cipherSpec;
    }

    /**
     * Carries an IvParameterSpec as its own AlgorithmParameterSpec type and returns the wrapped
     * spec as stored.
     */
    public static class IvSpecWrapper
    implements AlgorithmParameterSpec {
        private final IvParameterSpec ivSpec;

        public IvSpecWrapper(IvParameterSpec ivSpec) {
            this.ivSpec = ivSpec;
        }

        public IvParameterSpec getIvSpec() {
            return this.ivSpec;
        }
    }

    /**
     * names holds the algorithm, then an optional mode and an optional padding. Table entries
     * share this array, so callers of getNames must not change it.
     */
    public static class CipherSpec {
        final String[] names;
        int keySize;

        public CipherSpec(String[] names) {
            this.names = names;
        }

        public CipherSpec(String[] names, int keySize) {
            this.names = names;
            this.keySize = keySize;
        }

        public String[] getNames() {
            return this.names;
        }

        public int getKeySize() {
            return this.keySize;
        }

        /**
         * Joins the parts with slashes. For example, AES, CBC, PKCS5Padding becomes
         * AES/CBC/PKCS5Padding.
         */
        public String getTransformation() {
            String buf = this.names[0];
            for (int i = 1; i < this.names.length; ++i) {
                buf = buf + "/" + this.names[i];
            }
            return buf;
        }
    }
}
