package com.rsa.ctkip.exceptions;

/** The server refused the activation code. */
public class CtkipInvalidActivationCodeException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipInvalidActivationCodeException() {
        super();
    }

    public CtkipInvalidActivationCodeException(String message) {
        super(message);
    }
}
