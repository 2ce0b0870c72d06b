package com.rsa.cryptoj.cms;

import javax.crypto.SecretKey;

/**
 * A {@link javax.crypto.SecretKey} based on a key passed down into a Java key implementation.
 *
 */
public class WrappedSecretKey implements SensitiveData2, SecretKey {

  /**
   * Package-private so that subclasses read the wrapped key directly.
   */
  final com.rsa.crypto.SecretKey key;

  public WrappedSecretKey(com.rsa.crypto.SecretKey key) {
    this.key = key;
  }

  @Override
  public void clearSensitiveData() {
    key.clearSensitiveData();
  }

  /**
   * Gets the internal key used prior to creation of this class.
   *
   * @return the key passed into this class
   */
  public com.rsa.crypto.SecretKey getKey() {
    return key;
  }

  @Override
  public String getAlgorithm() {
    return key.getAlg();
  }

  @Override
  public byte[] getEncoded() {
    byte[] keyData = key.getKeyData();
    // Empty material is reported as null, the Key convention for no encoding. Subclasses test for
    // null to detect keys without material.
    return keyData != null && keyData.length != 0 ? keyData : null;
  }

  @Override
  public String getFormat() {
    return "RAW";
  }
}
