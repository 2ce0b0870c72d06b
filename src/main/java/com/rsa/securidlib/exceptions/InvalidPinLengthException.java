package com.rsa.securidlib.exceptions;

/** The PIN has a wrong length. */
public class InvalidPinLengthException extends SecurIDLibException {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public InvalidPinLengthException() {
        super();
    }

    public InvalidPinLengthException(String message) {
        super(message);
    }
}
