/*
 * Holds the digest algorithm name for DigestedData encoding. The constructor rejects null but does
 * not check that the name is supported; DigestedDataEncoder performs that check.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSParameters;

public class DigestParameters implements CMSParameters {

    private final String algorithm;

    public DigestParameters(String algorithm ) {
        checkAlgorithm(algorithm);
        this.algorithm = algorithm;
    }

    private void checkAlgorithm(String algorithm) {
        if (algorithm == null) {
            throw new IllegalArgumentException("Digest algorithm cannot be null.");
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
