package com.rsa.securidlib.exceptions;

/** The token data is in a format the library does not support. */
public class UnsupportedTokenFormatException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public UnsupportedTokenFormatException() {
        super();
    }

    public UnsupportedTokenFormatException(String message) {
        super(message);
    }
}
