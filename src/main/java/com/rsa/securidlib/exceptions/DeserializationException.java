package com.rsa.securidlib.exceptions;

/** Stored token data could not be read back. */
public class DeserializationException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public DeserializationException() {
        super();
    }

    public DeserializationException(String message) {
        super(message);
    }
}
