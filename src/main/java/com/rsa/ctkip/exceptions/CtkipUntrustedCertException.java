package com.rsa.ctkip.exceptions;

/** The CT-KIP server's certificate is not trusted. */
public class CtkipUntrustedCertException extends CTKIPException {
    /**
     * Without detail text; the other constructor carries a message.
     */
    public CtkipUntrustedCertException() {
        super();
    }

    public CtkipUntrustedCertException(String message) {
        super(message);
    }
}
