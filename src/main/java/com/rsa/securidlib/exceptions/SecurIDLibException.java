package com.rsa.securidlib.exceptions;

/** Parent of every error the soft-token library reports. */
public class SecurIDLibException extends Exception {
    /**
     * Extends Exception, so it and every subclass are checked.
     */
    public SecurIDLibException() {
        super();
    }

    public SecurIDLibException(String message) {
        super(message);
    }
}
