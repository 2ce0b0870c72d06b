package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * A keyed block-cipher engine made by {@link SdtidParams}.
 */
public interface SymmetricCipher {
    /**
     * The key is fixed when the engine is made, and each call takes and returns a whole buffer.
     */
    byte[] encrypt(byte[] data) throws EncryptFailException, InvalidParameterException;

    byte[] decrypt(byte[] data) throws DecryptFailException, InvalidParameterException;
}
