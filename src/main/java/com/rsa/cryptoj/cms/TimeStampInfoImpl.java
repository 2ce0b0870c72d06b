/*
 * Holds the fields decoded from a timestamp token's TSTInfo and answers the TimeStampInfo queries
 * over them. The generation time is copied with new Date when stored and again on each read, and
 * the digest bytes pass through ArrayCopier.cloneBytes both ways, so callers work on their own
 * values. The other fields are returned exactly as held. Each extension query walks the extensions
 * sequence afresh and reads each element's extnID, critical and extnValue fields by name.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.TimeStampInfo;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class TimeStampInfoImpl implements TimeStampInfo {

    private final String policyId;
    private final String digestAlgorithm;
    private final byte[] digestValue;
    private final BigInteger serialNumber;
    private final Date generationTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final GeneralName authorityName;
    private final ObjectTypeSequence extensions;

    /**
     * generationTime must be non-null because getTime is called on it. extensions may be null, and
     * every extension query checks for that first.
     */
    TimeStampInfoImpl(String policyId, String digestAlgorithm, byte[] digestValue, BigInteger serialNumber, Date generationTime, Accuracy accuracy, boolean ordering, BigInteger nonce, GeneralName authorityName, ObjectTypeSequence extensions) {
        this.policyId = policyId;
        this.digestAlgorithm = digestAlgorithm;
        this.digestValue = ArrayCopier.cloneBytes(digestValue);
        this.serialNumber = serialNumber;
        this.generationTime = new Date(generationTime.getTime());
        this.accuracy = accuracy;
        this.ordering = ordering;
        this.nonce = nonce;
        this.authorityName = authorityName;
        this.extensions = extensions;
    }

    @Override
    public Accuracy getAccuracy() {
        return this.accuracy;
    }

    @Override
    public GeneralName getAuthorityName() {
        return this.authorityName;
    }

    /**
     * An extension counts as critical only when its critical field is present and true. The
     * non-critical query below uses the exact opposite test, so each extension OID lands in
     * exactly one of the two sets. With no extensions the result is an empty set, never null.
     */
    @Override
    public Set<String> getCriticalExtensionOIDs() {
        Set<String> criticalExts = new HashSet<String>();
        if (this.extensions == null) {
            return criticalExts;
        }

        for (int i = 0; i < this.extensions.size(); i++) {
            Asn1Node ext = this.extensions.getElement(i);
            AsnBoolean isCrit = (AsnBoolean)ext.getField("critical");
            if (isCrit != null && isCrit.booleanValue()) {
                criticalExts.add(ext.getField("extnID").toString());
            }
        }
        return criticalExts;
    }

    @Override
    public String getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    @Override
    public byte[] getDigestValue() {
        return ArrayCopier.cloneBytes(this.digestValue);
    }

    /**
     * Compares the extnID string of each extension with oid and returns the encoding of the
     * extnValue node of the first match. If several extensions share an OID, the earliest one
     * wins. Returns null when there are no extensions or none matches.
     */
    @Override
    public byte[] getExtensionValue(String oid) {
        if (this.extensions == null) {
            return null;
        }
        for (int i = 0; i < this.extensions.size(); i++) {
            Asn1Node ext = this.extensions.getElement(i);
            if (ext.getField("extnID").toString().equals(oid)) {
                Asn1Node extValue = ext.getField("extnValue");
                return Asn1Builder.getEncoding(extValue);
            }
        }

        return null;
    }

    @Override
    public Date getGenerationTime() {
        return new Date(this.generationTime.getTime());
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        Set<String> nonCriticalExts = new HashSet<String>();
        if (this.extensions == null) {
            return nonCriticalExts;
        }

        for (int i = 0; i < this.extensions.size(); i++) {
            Asn1Node ext = this.extensions.getElement(i);
            AsnBoolean isCrit = (AsnBoolean) ext.getField("critical");
            if (isCrit == null || !isCrit.booleanValue()) {
                nonCriticalExts.add(ext.getField("extnID").toString());
            }
        }

        return nonCriticalExts;
    }

    @Override
    public BigInteger getNonce() {
        return this.nonce;
    }

    @Override
    public boolean getOrdering() {
        return this.ordering;
    }

    @Override
    public String getPolicyId() {
        return this.policyId;
    }

    @Override
    public BigInteger getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Always false. It does not look at the critical set at all.
     */
    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return false;
    }

}
