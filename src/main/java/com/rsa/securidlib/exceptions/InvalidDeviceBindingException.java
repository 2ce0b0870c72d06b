package com.rsa.securidlib.exceptions;

/** The token is bound to another device. */
public class InvalidDeviceBindingException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public InvalidDeviceBindingException() {
        super();
    }

    public InvalidDeviceBindingException(String message) {
        super(message);
    }
}
