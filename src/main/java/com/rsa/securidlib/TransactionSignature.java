package com.rsa.securidlib;

/**
 * The signature of a transaction, made with the token's seed.
 */
public class TransactionSignature {
    private final byte[] signature;

    public TransactionSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Returns the array passed to the constructor, not a copy, so changes to either show in both.
     */
    public byte[] getSignature() {
        return signature;
    }
}
