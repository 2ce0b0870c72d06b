package com.rsa.securidlib.exceptions;

/** The token is meant for another kind of device. */
public class WrongFormFactorException extends SecurIDLibException {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public WrongFormFactorException() {
        super();
    }

    public WrongFormFactorException(String message) {
        super(message);
    }
}
