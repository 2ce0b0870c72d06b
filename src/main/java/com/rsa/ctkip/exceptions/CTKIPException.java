package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/** Parent of the CT-KIP provisioning errors. */
public class CTKIPException extends SecurIDLibException {
    /**
     * Catching this type also catches every CT-KIP error subclass.
     */
    public CTKIPException() {
        super();
    }

    public CTKIPException(String message) {
        super(message);
    }
}
