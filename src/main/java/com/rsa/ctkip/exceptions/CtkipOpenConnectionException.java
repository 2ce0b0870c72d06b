package com.rsa.ctkip.exceptions;

/** No connection to the CT-KIP server could be opened. */
public class CtkipOpenConnectionException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipOpenConnectionException() {
        super();
    }

    public CtkipOpenConnectionException(String message) {
        super(message);
    }
}
