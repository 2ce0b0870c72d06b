package com.rsa.securidlib.exceptions;

/** The PIN is wrong. */
public class InvalidPinException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public InvalidPinException() {
        super();
    }

    public InvalidPinException(String message) {
        super(message);
    }
}
