package com.rsa.securidlib.exceptions;

/** The token could not be imported. */
public class TokenImportFailureException extends SecurIDLibException {
    /**
     * The parent of the CTF format and .sdtid parse exceptions.
     */
    public TokenImportFailureException() {
        super();
    }

    public TokenImportFailureException(String message) {
        super(message);
    }
}
