package com.rsa.securidlib.exceptions;

/** The token store already holds the most tokens allowed. */
public class DatabaseFullException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public DatabaseFullException() {
        super();
    }

    public DatabaseFullException(String message) {
        super(message);
    }
}
