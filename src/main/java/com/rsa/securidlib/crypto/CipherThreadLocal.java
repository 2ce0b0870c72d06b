/*
 * Gives each thread its own AES cipher in ECB mode without padding from a named JCE provider; if
 * the lookup throws, the exception goes to AesEncryptor.pendingError and that thread keeps a null
 * cipher, since ThreadLocal stores the initial value it got.
 */
package com.rsa.securidlib.crypto;

import javax.crypto.Cipher;

final class CipherThreadLocal extends ThreadLocal {
  @Override
  public Cipher initialValue() {
    Cipher cipher = null;
    try
    {
      cipher = Cipher.getInstance(
        "AES/ECB/NoPadding", "JsafeJCE");
    }
    catch (Exception e) {
      AesEncryptor.pendingError = e;
    }
    return cipher;
  }
}
