package com.rsa.securidlib.exceptions;

/** The token database could not be read or written. */
public class DatabaseException extends SecurIDLibException {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public DatabaseException() {
        super();
    }

    public DatabaseException(String message) {
        super(message);
    }
}
