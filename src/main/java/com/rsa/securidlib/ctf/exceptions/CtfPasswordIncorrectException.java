package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.DecryptFailException;

/** The CTF string does not decrypt with the given password. */
public class CtfPasswordIncorrectException extends DecryptFailException {
    /**
     * A subclass of DecryptFailException, so catches of that type take it too.
     */
    public CtfPasswordIncorrectException() {
        super();
    }

    public CtfPasswordIncorrectException(String message) {
        super(message);
    }
}
