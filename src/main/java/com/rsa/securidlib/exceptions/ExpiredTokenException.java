package com.rsa.securidlib.exceptions;

/** The token is past its expiration date. */
public class ExpiredTokenException extends SecurIDLibException {
    /**
     * The parent of CtfExpiredDeathDateException, so a catch here also takes it.
     */
    public ExpiredTokenException() {
        super();
    }

    public ExpiredTokenException(String message) {
        super(message);
    }
}
