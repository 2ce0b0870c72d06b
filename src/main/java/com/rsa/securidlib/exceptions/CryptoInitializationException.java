package com.rsa.securidlib.exceptions;

/** The crypto engine or provider could not be set up. */
public class CryptoInitializationException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public CryptoInitializationException() {
        super();
    }

    public CryptoInitializationException(String message) {
        super(message);
    }
}
