/*
 * Wraps an algorithm OID with optional DER-encoded parameter bytes and a display name, built
 * either from a decoded AlgorithmIdentifier node or directly from an OID. Parameters that are
 * absent or an ASN.1 NULL are stored as null, and equals and hashCode depend on that. When
 * re-encoding, toAlgorithmIdentifier writes the parameter node that buildDefaultParams picks from
 * the name and OID. Only the password-based MAC OID reuses the stored bytes.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;

public final class AlgorithmIdentifier {
    private final AlgorithmOid oid;
    private byte[] parameters;
    private final String name;

    public AlgorithmIdentifier(Asn1Node2 algoIdNode) {
        this.oid = AlgorithmRegistry2.lookup(3, (ObjectIdentifier)algoIdNode.getField("algorithm"));
        Asn1Constructed paramNode = (Asn1Constructed)algoIdNode.getField("parameters");
        // tag number 5 is the ASN.1 NULL type, treated as absent parameters
        if (paramNode == null || paramNode.getTag().getNumber() == 5) {
            this.parameters = null;
        } else {
            this.parameters = paramNode.copyBytes();
        }
        // The name is computed after parameters are set because the name lookup takes both the OID
        // and the parameters.
        this.name = AlgorithmOids.getName(this.oid, this.parameters);
    }

    public AlgorithmIdentifier(AlgorithmOid oid) {
        this.oid = oid;
        // The parameters field is not assigned before this point and is still null, so the name
        // comes from the OID alone.
        this.name = AlgorithmOids.getName(oid, this.parameters);
    }

    /**
     * The name is taken as given with no lookup, and parameters stays null.
     */
    public AlgorithmIdentifier(AlgorithmOid oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    /**
     * Picks the parameters node for encoding: a NULL node for names ending in RSA; for the
     * password-based MAC OID, the stored bytes decoded as PBMParameter, or null if none were
     * stored; a fixed integer for the RC2 key-wrap OID; otherwise null.
     */
    private Asn1Node2 buildDefaultParams() {
        if (this.name != null && this.name.endsWith("RSA")) {
            return new Asn1NullParameters();
        }
        if (this.oid.equals(AlgorithmOid.PASSWORD_BASED_MAC)) {
            return this.parameters != null ? Asn1Builder.decode("PBMParameter", this.parameters, 0) : null;
        }
        if (this.oid.equals(AlgorithmOid.RC2_KEY_WRAP)) {
            return new Asn1Integer(58L);
        }
        return null;
    }

    public Asn1Node2 toAlgorithmIdentifier() {
        AlgorithmOid oid = this.oid;
        Asn1Node2 params = this.buildDefaultParams();
        return Asn1Builder.build("AlgorithmIdentifier", new Object[]{oid.getObjectIdentifier(), params});
    }

    public byte[] getParameterBytes() {
        return ArrayCopier.cloneBytes(this.parameters);
    }

    public String getName() {
        return this.name;
    }

    public AlgorithmOid getOid() {
        return this.oid;
    }

    public boolean equals(Object o) {
        if (!(o instanceof AlgorithmIdentifier)) {
            return false;
        }
        AlgorithmIdentifier algId = (AlgorithmIdentifier)o;
        // If either side has no parameters, the two match only when both lack them and the OIDs
        // agree, so a null never equals a byte array.
        if (this.parameters == null || algId.parameters == null) {
            return this.oid.equals(algId.oid) && this.parameters == null && algId.parameters == null;
        }
        return this.oid.equals(algId.oid) && Arrays.equals(this.parameters, algId.parameters);
    }

    public int hashCode() {
        // With parameters, the hash is the sum of each signed byte times 31 and ignores the OID.
        // For example, bytes {1, 2} give 93. Equal objects still hash alike because equals
        // requires equal bytes.
        if (this.parameters != null) {
            int hc = 0;
            for (int i = 0; i < this.parameters.length; ++i) {
                hc += this.parameters[i] * 31;
            }
            return hc;
        }
        return 0 ^ this.oid.hashCode();
    }

    public String toString() {
        String algName = this.name;
        StringBuffer sb = new StringBuffer();
        sb.append(algName == null ? "Unknown" : algName);
        sb.append(" (");
        sb.append(this.getOid().toString());
        sb.append(")");
        // Only notes that parameters exist; the bytes themselves are not printed.
        if (this.parameters != null) {
            sb.append(ArrayUtil.LINE_SEPARATOR);
            sb.append("    Parameters present");
        }
        return sb.toString();
    }
}
