/*
 * Holds the settings for AuthenticatedData encoding: recipients, MAC algorithm, key size,
 * certificate store, attributes and random source. It rejects a missing recipient list or MAC
 * algorithm at construction. The arrays are stored and returned by reference as given.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

public class AuthenticatedDataParams implements CMSParameters {
    private final RecipientInfo[] recipientInfos;
    private final String macAlgorithm;
    private final int macKeyBits;
    private final Attribute[] authAttributes;
    private final Attribute[] unauthAttributes;
    private final CertStore certStore;
    private final SecureRandom random;
    
    /**
     * Validation runs before any field is set. Key bits, cert store, attributes and random are not
     * checked here and may be 0 or null.
     */
    public AuthenticatedDataParams(final RecipientInfo[] recipientInfos, String macAlgorithm, int macKeyBits, final CertStore certStore, 
            final Attribute[] authAttributes, final Attribute[] unauthAttributes, final SecureRandom random) {
        validate(recipientInfos, macAlgorithm);
        this.recipientInfos = recipientInfos;
        this.macAlgorithm = macAlgorithm;
        this.macKeyBits = macKeyBits;
        this.certStore = certStore;
        this.authAttributes = authAttributes;
        this.unauthAttributes = unauthAttributes;
        this.random = random;
    }
    
    /**
     * Requires at least one recipient and a non-null MAC algorithm name; either failure throws
     * IllegalArgumentException.
     */
    private void validate(final RecipientInfo[] recipientInfos, String macAlgorithm) {
        if ((recipientInfos == null) || (recipientInfos.length < 1))
            throw new IllegalArgumentException("At least one recipient info object expected.");
        if (macAlgorithm == null)
            throw new IllegalArgumentException("MAC algorithm cannot be null.");
    }
    
    public RecipientInfo[] getRecipientInfos() {
        return recipientInfos; 
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }
    
    /**
     * Given in bits; the encoder divides this by 8, and 0 selects its default key length.
     */
    public int getMacKeyBits() {
        return macKeyBits;
    }
    
    public Attribute[] getUnauthAttributes() {
        return unauthAttributes;
    }
    
    public Attribute[] getAuthAttributes() {
        return authAttributes;
    }
    
    public CertStore getCertStore() {
        return certStore;
    }
    
    public SecureRandom getRandom() {
        return random;
    }
}
