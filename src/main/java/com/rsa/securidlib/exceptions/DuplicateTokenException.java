package com.rsa.securidlib.exceptions;

/** A token with the same serial number is already stored. */
public class DuplicateTokenException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public DuplicateTokenException() {
        super();
    }

    public DuplicateTokenException(String message) {
        super(message);
    }
}
