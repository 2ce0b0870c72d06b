package com.rsa.ctkip.exceptions;

/** The CT-KIP server answered with an error. */
public class CtkipServerErrorException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipServerErrorException() {
        super();
    }

    public CtkipServerErrorException(String message) {
        super(message);
    }
}
