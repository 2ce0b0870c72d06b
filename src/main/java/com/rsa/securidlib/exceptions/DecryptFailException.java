package com.rsa.securidlib.exceptions;

/** Data could not be decrypted or its integrity check failed. */
public class DecryptFailException extends SecurIDLibException {
    /**
     * The parent of CtfPasswordIncorrectException, so a catch here also takes it.
     */
    public DecryptFailException() {
        super();
    }

    public DecryptFailException(String message) {
        super(message);
    }
}
