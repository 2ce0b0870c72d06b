package com.rsa.securidlib.exceptions;

/** Data could not be encrypted. */
public class EncryptFailException extends SecurIDLibException {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public EncryptFailException() {
        super();
    }

    public EncryptFailException(String message) {
        super(message);
    }
}
