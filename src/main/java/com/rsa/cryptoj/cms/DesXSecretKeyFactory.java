/*
 * Supplies the DES-X hooks of the base secret key factory, built around 24-byte key material.
 * Converting a key gives a SecretKeySpec over the first 24 encoded bytes. Length checks accept 24
 * bytes or more, and spec encoding cuts longer material down to 24 bytes.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key factory for {@link javax.crypto.SecretKey}'s of type DES-X.
 *
 */
public class DesXSecretKeyFactory extends BaseSecretKeyFactory {

  public DesXSecretKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
    super("DESX", provider, devices, null);
  }

  @Override
  protected KeySpec getSpecFromKey(SecretKey key, Class clazz) throws InvalidKeySpecException {
    // Only SecretKeySpec is produced, and other spec classes give null.
    if (clazz != SecretKeySpec.class) {
      return null;
    }
    byte[] rawBytes = key.getEncoded();
    if (rawBytes.length < 24) {
      throw new InvalidKeySpecException("Key material is shorter than 24 bytes.");
    }
    // Bytes past 24 are dropped, so 32-byte material gives a spec over bytes 0 to 23.
    return new SecretKeySpec(rawBytes, 0, 24, "DESX");
  }

  @Override
  protected void checkKeyLength(byte[] rawKeyData) throws InvalidKeyException {
    // Unlike the DES and DESede checks, this is a minimum length, not an exact one.
    if (rawKeyData.length < 24) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
  }

  @Override
  protected byte[] encodeSpec(KeySpec keySpec) throws InvalidKeySpecException {
    byte[] keyBytes = super.encodeSpec(keySpec);
    if (keyBytes.length < 24) {
      throw new InvalidKeySpecException("Incorrect DESX key length.");
    } else if (keyBytes.length > 24) {
      // Trimming keeps the first 24 bytes, so a 30-byte encoding becomes a 24-byte key; shorter
      // encodings have already been rejected above.
      byte[] trimmedKeyBytes = new byte[24];
      System.arraycopy(keyBytes, 0, trimmedKeyBytes, 0, 24);
      keyBytes = trimmedKeyBytes;
    }
    return keyBytes;
  }
}
