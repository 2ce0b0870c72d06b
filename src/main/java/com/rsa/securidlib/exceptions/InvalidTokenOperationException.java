package com.rsa.securidlib.exceptions;

/** The token does not support the operation. */
public class InvalidTokenOperationException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public InvalidTokenOperationException() {
        super();
    }

    public InvalidTokenOperationException(String message) {
        super(message);
    }
}
