/*
 * Abstracts the encryption step used during provisioning: callers check isAvailable, call
 * initialize with a handle, then call encryptNonce with a public key's modulus and exponent to get
 * the encrypted bytes.
 */
package com.rsa.ctkip.client;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public interface CryptoProvider2 {

    public boolean isAvailable();

    public void initialize(byte[] handle) throws CryptoInitializationException, EncryptFailException;

    public byte[] encryptNonce(byte[] nonce, BigNumber modulus, BigNumber publicExponent) throws CryptoInitializationException, InvalidParameterException;

}
