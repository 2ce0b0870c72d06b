package com.rsa.ctkip.exceptions;

/** The activation code is empty or too long. */
public class CtkipInvalidActivationCodeLengthException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipInvalidActivationCodeLengthException() {
        super();
    }

    public CtkipInvalidActivationCodeLengthException(String message) {
        super(message);
    }
}
