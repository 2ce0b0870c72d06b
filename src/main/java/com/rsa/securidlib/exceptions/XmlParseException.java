package com.rsa.securidlib.exceptions;

/** The XML token data could not be parsed. */
public class XmlParseException extends SecurIDLibException {
    /**
     * With no message, getMessage() returns null.
     */
    public XmlParseException() {
        super();
    }

    public XmlParseException(String message) {
        super(message);
    }
}
