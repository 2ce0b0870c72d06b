/*
 * Holds the settings for EnvelopedData encoding: the recipients, the content encryption algorithm
 * and key size, plus an optional certificate store, attributes and random source. Only the
 * recipients and algorithm are checked here; EnvelopedDataEncoder checks the key size.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

public class EncryptionRecipientParameters implements CMSParameters {

    private final String algorithm;
    /**
     * EnvelopedDataEncoder accepts 0; any other value must be at least 40.
     */
    private final int keySize;
    private final RecipientInfo[] recipientInfos;
    private final Attribute[] authAttributes;
    /**
     * Optional; when set, EnvelopedDataEncoder reads all of its certificates and X.509 CRLs into
     * the originator info.
     */
    private final CertStore certStore;
    private final SecureRandom random;

    public EncryptionRecipientParameters(RecipientInfo[] recipientInfos, String algorithm, int keySize, CertStore certStore,
                                         Attribute[] authAttributes, SecureRandom random) {
        validate(recipientInfos, algorithm);
        this.recipientInfos = recipientInfos;
        this.algorithm = algorithm;
        this.keySize = keySize;
        this.certStore = certStore;
        this.authAttributes = authAttributes;
        this.random = random;
    }

    private void validate(RecipientInfo[] recipientInfos, String algorithm) {
        // Null and empty arrays are both refused; null entries inside the array are not checked.
        if (recipientInfos == null || recipientInfos.length < 1) {
            throw new IllegalArgumentException("At least one recipient info expected.");
        }
        if (algorithm == null) {
            throw new IllegalArgumentException("Encryption algorithm is null.");
        }
    }

    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getKeySize() {
        return keySize;
    }

    public Attribute[] getAuthAttributes() {
        return authAttributes;
    }

    public SecureRandom getRandom() {
        return random;
    }

    public CertStore getCertStore() {
        return certStore;
    }

}
