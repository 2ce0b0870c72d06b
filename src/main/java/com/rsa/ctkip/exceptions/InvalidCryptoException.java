package com.rsa.ctkip.exceptions;

/** A CT-KIP cryptographic check failed. */
public class InvalidCryptoException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public InvalidCryptoException() {
        super();
    }

    public InvalidCryptoException(String message) {
        super(message);
    }
}
