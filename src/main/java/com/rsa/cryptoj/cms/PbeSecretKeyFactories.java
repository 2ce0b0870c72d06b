/*
 * Base for password-based key factories named by a type string, and the nested subclasses only fix
 * that string. Generation takes a PBEKeySpec and wraps a CryptoFactory password key together with
 * the spec's salt, iteration count and key length, passed on without checks. Converting a key back
 * rebuilds only the password, taken from the key's encoded bytes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * A key factory for {@link javax.crypto.SecretKey}'s wrapping a {@link com.rsa.crypto.PasswordKey}.
 *
 */
public class PbeSecretKeyFactories extends BaseSecretKeyFactory {

  public PbeSecretKeyFactories(String type, FipsContextState provider, List<ProviderMode> devices) {
    super(type, provider, devices, null);
  }

  @Override
  protected KeySpec getSpecFromKey(SecretKey key, Class clazz) throws InvalidKeySpecException {
    // Unlike the DES factories, a wrong spec class throws here instead of returning null.
    if (clazz != PBEKeySpec.class) {
      throw new InvalidKeySpecException("The specified key spec is invalid.");
    }
    // PasswordBasedKey.getEncoded derives these bytes from the password with
    // BigIntegerCodec.charsToBytes, and here they are turned back into characters; salt, count and
    // length are not put into the spec.
    char[] interalPassword = BigIntegerCodec.bytesToChars(key.getEncoded());
    return new PBEKeySpec(interalPassword);
  }

  @Override
  public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    // A null spec also fails instanceof and is rejected here.
    if (!(keySpec instanceof PBEKeySpec)) {
      throw new InvalidKeySpecException("The specified key is invalid.");
    }
    PBEKeySpec pbeKeySpec = (PBEKeySpec) keySpec;
    // PBEKeySpec.getPassword throws IllegalStateException if the spec's password has been cleared.
    char[] password = pbeKeySpec.getPassword();
    byte[] salt = pbeKeySpec.getSalt();
    int iterationCount = pbeKeySpec.getIterationCount();
    // These values pass through as given, so a spec built from a password alone yields a null
    // salt, an iteration count of 0 and a key length of 0.
    int keyLength = pbeKeySpec.getKeyLength();
    PasswordKey passwordKey = CryptoFactory.createPasswordKey(password, 0, password.length, provider, devices);
    // The same password key is both the wrapped key and the stored password key.
    return new PasswordBasedKey(passwordKey, passwordKey, salt, iterationCount, keyLength, algorithm);
  }

  /**
   * Each nested factory differs from the others only in the type string it passes up.
   */
  public static class PBMKeyFactory extends PbeSecretKeyFactories {
    public PBMKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
      super("PBM", provider, devices);
    }
  }

  public static class PKCS12PBEKeyFactory extends PbeSecretKeyFactories {
    public PKCS12PBEKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
      super("PKCS12PBE", provider, devices);
    }
  }

  public static class PKCS12PBEWithSHA1AndRC2KeyFactory extends PbeSecretKeyFactories {
    public PKCS12PBEWithSHA1AndRC2KeyFactory(FipsContextState provider, List<ProviderMode> devices) {
      super("PKCS12PBEWithSHA1AndRC2", provider, devices);
    }
  }

  public static class PBEWithSHA1AndRC2KeyFactory extends PbeSecretKeyFactories {
    public PBEWithSHA1AndRC2KeyFactory(FipsContextState provider, List<ProviderMode> devices) {
      super("PBEWithSHA1AndRC2", provider, devices);
    }
  }

  public static class PBEWithSHA1AndDESKeyFactory extends PbeSecretKeyFactories {
    public PBEWithSHA1AndDESKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
      super("PBEWithSHA1AndDES", provider, devices);
    }
  }

  public static class PBEWithMD5AndDESKeyFactory extends PbeSecretKeyFactories {
    public PBEWithMD5AndDESKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
      super("PBEWithMD5AndDES", provider, devices);
    }
  }
}
