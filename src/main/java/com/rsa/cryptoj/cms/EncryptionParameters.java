/*
 * Holds the algorithm name, secret key, optional attributes and optional random source for
 * EncryptedData encoding. Only the algorithm and key are validated at construction.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

public final class EncryptionParameters implements CMSParameters {

    private final String algorithm;
    private final SecretKey key;
    private final Attribute[] authAttributes;
    private final SecureRandom random;

    public EncryptionParameters(String algorithm, SecretKey key, Attribute[] authAttributes, SecureRandom random) {
        validate(algorithm, key);
        this.key = key;
        this.algorithm = algorithm;
        // The array is stored as given, so later changes to it are seen by the encoder.
        this.authAttributes = authAttributes;
        this.random = random;
    }

    private void validate(String algorithm, SecretKey key) {
        if (algorithm == null) {
            throw new IllegalArgumentException("Encryption algorithm cannot be null.");
        }
        // A null key and a key of fewer than 5 encoded bytes (40 bits) are both rejected.
        if (key == null || key.getEncoded().length < 5) {
            throw new IllegalArgumentException("The secret key cannot be empty or smaller than 40 bits.");
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public SecretKey getKey() {
        return key;
    }

    public Attribute[] getAuthAttributes() {
        return authAttributes;
    }

    public SecureRandom getRandom() {
        return random;
    }

}
