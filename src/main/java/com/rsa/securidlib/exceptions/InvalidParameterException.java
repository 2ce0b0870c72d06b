package com.rsa.securidlib.exceptions;

/** An argument is missing or out of range. */
public class InvalidParameterException extends SecurIDLibException {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public InvalidParameterException() {
        super();
    }

    public InvalidParameterException(String message) {
        super(message);
    }
}
