package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.ExpiredTokenException;

/** The CTF token is past its last usable date. */
public class CtfExpiredDeathDateException extends ExpiredTokenException {
    /**
     * A subclass of ExpiredTokenException, so catches of that type take it too.
     */
    public CtfExpiredDeathDateException() {
        super();
    }

    public CtfExpiredDeathDateException(String message) {
        super(message);
    }
}
