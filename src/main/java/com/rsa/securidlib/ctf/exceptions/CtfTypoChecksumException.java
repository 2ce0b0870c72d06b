package com.rsa.securidlib.ctf.exceptions;


/** The CTF string fails its typing checksum. */
public class CtfTypoChecksumException extends InvalidCtfFormatException {
    /**
     * Extends InvalidCtfFormatException, so a format catch also takes checksum failures.
     */
    public CtfTypoChecksumException() {
        super();
    }

    public CtfTypoChecksumException(String message) {
        super(message);
    }
}
