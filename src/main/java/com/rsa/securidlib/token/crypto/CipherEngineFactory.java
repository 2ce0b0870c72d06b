package com.rsa.securidlib.token.crypto;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.SymmetricCipher;

/**
 * Makes block-cipher engines keyed for one use.
 */
public interface CipherEngineFactory {
    /**
     * Each call returns an engine bound to the given key.
     */
    SymmetricCipher createEngine(byte[] key) throws EncryptFailException, InvalidParameterException;
}
