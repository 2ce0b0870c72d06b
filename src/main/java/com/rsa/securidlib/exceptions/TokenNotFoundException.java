package com.rsa.securidlib.exceptions;

/** No token has the given serial number. */
public class TokenNotFoundException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public TokenNotFoundException() {
        super();
    }

    public TokenNotFoundException(String message) {
        super(message);
    }
}
