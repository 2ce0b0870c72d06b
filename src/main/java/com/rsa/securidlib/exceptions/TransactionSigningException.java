package com.rsa.securidlib.exceptions;

/** The transaction could not be signed. */
public class TransactionSigningException extends SecurIDLibException {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public TransactionSigningException() {
        super();
    }

    public TransactionSigningException(String message) {
        super(message);
    }
}
