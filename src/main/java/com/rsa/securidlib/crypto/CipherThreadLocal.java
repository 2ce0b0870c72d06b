package com.rsa.securidlib.crypto;

import javax.crypto.Cipher;

/**
 * One AES/ECB cipher per thread from the JsafeJCE provider; if creation fails, the error is kept
 * and null returned.
 */
final class CipherThreadLocal extends ThreadLocal {
  @Override
  public Cipher initialValue() {
    Cipher localCipher = null;
    try
    {
      localCipher = Cipher.getInstance(
        "AES/ECB/NoPadding", "JsafeJCE");
    }
    catch (Exception localCipherException) {
      AesEncryptor.pendingError = localCipherException;
    }
    return localCipher;
  }
}
