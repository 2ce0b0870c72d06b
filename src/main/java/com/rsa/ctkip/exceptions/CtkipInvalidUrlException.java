package com.rsa.ctkip.exceptions;

/** The CT-KIP URL is not an http or https URL. */
public class CtkipInvalidUrlException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipInvalidUrlException() {
        super();
    }

    public CtkipInvalidUrlException(String message) {
        super(message);
    }
}
