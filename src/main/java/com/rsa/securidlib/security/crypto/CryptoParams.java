package com.rsa.securidlib.security.crypto;

/**
 * Marks the cipher parameters of a token import session; the .sdtid importer takes the ones that
 * are also {@link com.rsa.securidlib.sdtid.SdtidParams}.
 */
public interface CryptoParams {
}
