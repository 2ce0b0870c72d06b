package com.rsa.securidlib.sdtid.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/** The .sdtid file is not well formed. */
public class SdtidFileParseException extends TokenImportFailureException {
    /**
     * Extends TokenImportFailureException, so import-failure catches take parse errors too.
     */
    public SdtidFileParseException() {
        super();
    }

    public SdtidFileParseException(String message) {
        super(message);
    }
}
