package com.rsa.ctkip.exceptions;

/** The exchange with the CT-KIP server failed. */
public class CtkipCommunicationException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipCommunicationException() {
        super();
    }

    public CtkipCommunicationException(String message) {
        super(message);
    }
}
