/*
 * Supplies the triple-DES hooks of the base secret key factory. Keys convert to DESedeKeySpec, and
 * raw key lengths must be 16 or 24 bytes. Spec encoding accepts a DESedeKeySpec, or a
 * SecretKeySpec labelled "DESede" with 8, 16 or 24 bytes, and rejects every other spec itself
 * instead of passing it to the base class.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key factory for {@link javax.crypto.SecretKey}'s of type DESede.
 *
 */
public class DesedeSecretKeyFactory extends BaseSecretKeyFactory {

  public DesedeSecretKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
    super("DESede", provider, devices, null);
  }

  @Override
  protected KeySpec getSpecFromKey(SecretKey key, Class clazz) throws InvalidKeySpecException {
    // Any other requested spec class gives null.
    if (clazz != DESedeKeySpec.class) {
      return null;
    }
    try {
      // DESedeKeySpec throws InvalidKeyException for material shorter than 24 bytes, so this
      // conversion needs 24 bytes of encoded material.
      return new DESedeKeySpec(key.getEncoded());
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
    }
  }

  @Override
  protected void checkKeyLength(byte[] rawBytes) throws InvalidKeyException {
    // 16 bytes (two keys) and 24 bytes (three keys) pass, while lengths such as 8 or 32 throw.
    if (rawBytes.length != 24 && rawBytes.length != 16) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
  }

  @Override
  protected byte[] encodeSpec(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec instanceof DESedeKeySpec) {
      return ((DESedeKeySpec) keySpec).getKey();
    } else if (keySpec instanceof SecretKeySpec) {
      SecretKeySpec sks = (SecretKeySpec) keySpec;
      // The algorithm match is case-sensitive, so a spec labelled "desede" falls through to the
      // exception below.
      if (sks.getAlgorithm().equals("DESede")) {
        byte[] encoded = sks.getEncoded();
        // Unlike checkKeyLength, this also accepts a single 8-byte key.
        if (encoded.length == 8 || encoded.length == 16 || encoded.length == 24) {
          return encoded;
        }
      }
    }
    throw new InvalidKeySpecException("The specified key is invalid.");
  }
}
