package com.rsa.securidlib.exceptions;

/** Token data could not be serialized. */
public class SerializationException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public SerializationException() {
        super();
    }

    public SerializationException(String message) {
        super(message);
    }
}
