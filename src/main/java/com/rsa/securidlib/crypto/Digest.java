package com.rsa.securidlib.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 message digest used to derive keys from device identifiers.
 */
public class Digest {
    /**
     * MessageDigest is not thread-safe, so share a Digest across threads only under a lock.
     */
    private final MessageDigest md;

    public Digest() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] digest(byte[] data) {
        // digest resets the engine, so successive calls do not affect each other.
        return md.digest(data);
    }
}
