/*
 * Gathers and checks the caller's values for a new TSTInfo. TimeStampTokenEncoder later reads them
 * back through the getters. Policy, digest algorithm, a non-empty digest, serial number and
 * generation time are required, and the remaining values may be null. The Date and the extension
 * spec are copied when stored and again on each get, so later changes by the caller to their own
 * objects do not reach the encoder.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSParameters;

import java.math.BigInteger;
import java.util.Date;

public final class TimeStampInfoParams implements CMSParameters {

    private final String policyId;
    private final String digestAlgorithm;
    private final byte[] digestValue;
    private final BigInteger serialNumber;
    private final Date generationTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final GeneralName authorityName;
    private final X509ExtensionSpec extensionSpec;

    public TimeStampInfoParams(String policyId, String digestAlgorithm, byte[] digestValue,
                               BigInteger serialNumber, Date generationTime,
                               Accuracy acc, boolean ordering, BigInteger nonce, GeneralName authority,
                               X509ExtensionSpec spec) {

        // Runs before any field is set, so generationTime.getTime below is reached only with a
        // non-null Date. A zero-length digest is rejected here too, even though the message speaks
        // only of null.
        checkArgs(policyId, digestAlgorithm, digestValue, serialNumber, generationTime);

        this.policyId = policyId;
        this.digestAlgorithm = digestAlgorithm;
        this.digestValue = ArrayCopier.cloneBytes(digestValue);
        this.serialNumber = serialNumber;
        this.generationTime = new Date(generationTime.getTime());
        this.accuracy = acc;
        this.ordering = ordering;
        this.nonce = nonce;
        this.authorityName = authority;
        // A null spec stays null. The encoder then leaves the extensions field out of the TSTInfo.
        this.extensionSpec = spec == null ? null : (X509ExtensionSpec)spec.clone();
    }

    private void checkArgs(String policyId, String algorithm, byte[] digest,
                           BigInteger serialNumber, Date generationTime) {

        if (policyId == null
                || algorithm == null
                || digest == null
                || digest.length < 1
                || serialNumber == null
                || generationTime == null) {
            throw new IllegalArgumentException("Policy, digest, digest value, serial number or generation time cannot be null.");
        }
    }

    public String getPolicyId() { return this.policyId; }
    public String getDigestAlgorithm() { return this.digestAlgorithm; }
    public byte[] getDigestValue() { return ArrayCopier.cloneBytes(this.digestValue); }
    public BigInteger getSerialNumber() { return this.serialNumber; }
    public Date getGenerationTime() { return new Date(this.generationTime.getTime()); }
    public Accuracy getAccuracy() { return this.accuracy; }
    public boolean getOrdering() { return this.ordering; }
    public BigInteger getNonce() { return this.nonce; }
    public GeneralName getAuthorityName() { return this.authorityName; }
    public X509ExtensionSpec getExtensionSpec() { return this.extensionSpec == null ? null : (X509ExtensionSpec)this.extensionSpec.clone(); }
}
