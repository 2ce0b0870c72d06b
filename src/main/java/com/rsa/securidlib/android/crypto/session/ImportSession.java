package com.rsa.securidlib.android.crypto.session;

import com.rsa.securidlib.android.aes.AesCipherFactory;
import com.rsa.securidlib.security.crypto.CryptoParams;

/**
 * The AES engines of one token import; a retry with another text encoding uses the same session.
 */
public class ImportSession extends AesCipherFactory implements CryptoParams {
    /**
     * Adds no state or behaviour beyond AesCipherFactory and the CryptoParams type.
     */
    public ImportSession() {
        super();
    }
}
