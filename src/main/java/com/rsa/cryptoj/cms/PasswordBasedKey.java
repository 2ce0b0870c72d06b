package com.rsa.cryptoj.cms;

import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import javax.crypto.interfaces.PBEKey;

/**
 * A PBE key wrapping a password key together with its salt, iteration count and key length.
 */
public final class PasswordBasedKey extends WrappedSecretKey implements PBEKey {

  private final PasswordKey passwordKey;
  private final byte[] salt;
  private final int iterationCount;
  private final int keyLength;
  private final String algorithm;

  public PasswordBasedKey(SecretKey wrappedKey, PasswordKey passwordKey, byte[] salt, int iterationCount, int keyLength, String algorithm) {
    super(wrappedKey);
    this.passwordKey = passwordKey;
    this.salt = salt;
    this.iterationCount = iterationCount;
    this.keyLength = keyLength;
    this.algorithm = algorithm;
  }

  public int getKeyLength() {
    return keyLength;
  }

  public PasswordKey getPasswordKey() {
    return passwordKey;
  }

  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  @Override
  public byte[] getEncoded() {
    // When the wrapped key is itself a password key, the encoding is built from the password
    // chars. An absent or empty password gives null.
    if (key instanceof PasswordKey) {
      char[] password = passwordKey.getPassword();
      return password != null && password.length != 0 ? BigIntegerCodec.charsToBytes(password) : null;
    } else {
      return super.getEncoded();
    }
  }

  @Override
  public int getIterationCount() {
    return iterationCount;
  }

  @Override
  public char[] getPassword() {
    return passwordKey.getPassword();
  }

  @Override
  public byte[] getSalt() {
    // Cloned so that callers cannot change the stored salt. A key built with a null salt returns
    // null here.
    return salt == null ? null : salt.clone();
  }
}
