/*
 * Supplies the DES-specific hooks of the base secret key factory: turning a key into a DESKeySpec,
 * checking raw key length, and turning a spec back into raw bytes. Only DESKeySpec is handled
 * here; other spec types go to the base class.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * A key factory for {@link javax.crypto.SecretKey}'s of type DES.
 *
 */
public class DesSecretKeyFactory extends BaseSecretKeyFactory {

  public DesSecretKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
    super("DES", provider, devices, null);
  }

  @Override
  protected KeySpec getSpecFromKey(SecretKey key, Class clazz) throws InvalidKeySpecException {
    // Any requested spec class other than DESKeySpec yields null rather than an exception.
    if (clazz != DESKeySpec.class) {
      return null;
    }
    try {
      // DESKeySpec throws InvalidKeyException when given fewer than 8 bytes, which is reported
      // here as InvalidKeySpecException.
      return new DESKeySpec(key.getEncoded());
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
    }
  }

  @Override
  protected void checkKeyLength(byte[] rawKeyData) throws InvalidKeyException {
    // Exactly 8 bytes are accepted, so 7 or 16 bytes throw.
    if (rawKeyData.length != 8) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
  }

  @Override
  protected byte[] encodeSpec(KeySpec keySpec) throws InvalidKeySpecException {
    // DESKeySpec.getKey returns the 8 key bytes; any other spec is left to the base encoding.
    if (keySpec instanceof DESKeySpec) {
      return ((DESKeySpec) keySpec).getKey();
    }
    return super.encodeSpec(keySpec);
  }
}
