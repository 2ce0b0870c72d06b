package com.rsa.ctkip.exceptions;

/** The CT-KIP URL is empty or too long. */
public class CtkipInvalidUrlLengthException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipInvalidUrlLengthException() {
        super();
    }

    public CtkipInvalidUrlLengthException(String message) {
        super(message);
    }
}
