package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/** The CTF string is not well formed. */
public class InvalidCtfFormatException extends TokenImportFailureException {
    /**
     * Extends TokenImportFailureException, so import-failure catches take format errors too.
     */
    public InvalidCtfFormatException() {
        super();
    }

    public InvalidCtfFormatException(String message) {
        super(message);
    }
}
