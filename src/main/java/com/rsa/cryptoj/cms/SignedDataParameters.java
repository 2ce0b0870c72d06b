package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.SignerInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.List;

/**
 * A CMSParameters subclass for encoding signerinfos in SignedData.
 */
public final class SignedDataParameters implements CMSParameters {
    /**
     * List of signerinfos belonging to this SignedData.
     */
    private final List<SignerInfoImpl> signerInfos = new ArrayList<SignerInfoImpl>();

    private final CertStore certStore;
    private final SecureRandom random;

    /**
     * Construct a SignedDataParameters with an array of SignerInfos.
     *
     * @param signers The array of SignerInfos.
     * @param store Used provider certificates and CRLs (if any).
     * @param random The Random used for randomness in signing operations.
     */
    public SignedDataParameters(SignerInfo signers[], CertStore store, SecureRandom random)
    {
    	// Only a null array is rejected here. A null element passes the cast and is stored as is.
    	checkNotNull(signers);

        int count = signers.length;
        for (int i = 0; i < count; i++) {
        	// The cast requires every signer to be a SignerInfoImpl; any other SignerInfo subclass
        	// throws ClassCastException. Array order is kept.
        	signerInfos.add((SignerInfoImpl) signers[i]);
        }

        // Neither the store nor the random is checked, so both may be null.
        this.certStore = store;
        this.random = random;
    }

    private void checkNotNull(SignerInfo[] signers) {
    	if (signers == null) {
    		throw new IllegalArgumentException("SignerInfo array cannot be null.");
    	}
	}

	/**
     * Get the SignerInfos.
     *
     * @return a List of SignerInfo objects.
     */
    List<SignerInfoImpl> getSignerInfos() {
        // Returns the list this object holds, not a copy, so changes made through it are seen by
        // every caller.
        return signerInfos;
    }

    /**
     * Get the stores of CRLs and certificates.
     *
     * @return The certStore with the certificates and CRLs.
     */
    CertStore getCertStore() {
        return certStore;
    }

    /**
     * Get the Random object.
     *
     * @return The Random object to use for signing operations, or null if none set.
     */
    SecureRandom getRandom() {
        return random;
    }
}
