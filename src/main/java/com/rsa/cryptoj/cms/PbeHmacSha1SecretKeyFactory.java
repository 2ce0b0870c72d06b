/*
 * Builds password-based keys from a PBEKeySpec and converts them back. Generation needs a
 * non-empty password, a non-empty salt and a positive iteration count. It then moves the key
 * length onto one of six bit sizes and wraps a CryptoFactory password key in a PasswordBasedKey.
 * Spec export works only for PasswordBasedKey instances and gives back all four parameters. The
 * type string passed to the parent is "DESede".
 */
package com.rsa.cryptoj.cms;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * A key factory for {@link javax.crypto.SecretKey}'s wrapping a {@link com.rsa.crypto.PasswordKey}.
 *
 */
public class PbeHmacSha1SecretKeyFactory extends PbeSecretKeyFactories {

  public PbeHmacSha1SecretKeyFactory(FipsContextState provider, List<ProviderMode> devices) {
    super("DESede", provider, devices);
  }

  @Override
  public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException{

    // Anything but a PBEKeySpec, including null, is rejected before any parameter is read.
    if (keySpec == null || !(keySpec instanceof PBEKeySpec)){
      throw new InvalidKeySpecException("The specified key spec is invalid.");
    }
    else{
      PBEKeySpec pbeKeySpec = (PBEKeySpec)keySpec;

      char[] password = pbeKeySpec.getPassword();
      byte[] salt = pbeKeySpec.getSalt();
      int count = pbeKeySpec.getIterationCount();
      // PBEKeySpec reports 0 when no key length was given; 0 is not a supported size, so it
      // becomes 192 below, while 128 would be kept.
      int keylength = pbeKeySpec.getKeyLength();

      if (password != null && password.length != 0){
        if ((salt != null) && (salt.length != 0) ){
          if (count > 0){
            // Negative lengths are rejected before the fallback below can replace them.
            if (keylength < 0) {
              throw new InvalidKeySpecException("Illegal key length.");
            }
            if ((keylength == 56) || (keylength == 64) || (keylength == 112) ||
              ( keylength == 128) || (keylength == 168) || (keylength == 192)){
              // Supported length, kept as is
            }
            else
              // Unsupported lengths fall back to 192 bits
              keylength = 192;

            // The whole password array is used, and the same password key is both wrapped and
            // stored, so PasswordBasedKey.getEncoded returns bytes derived from the password.
            com.rsa.crypto.PasswordKey passwordKey = CryptoFactory.createPasswordKey(password, 0, password.length, provider, devices);
            return new PasswordBasedKey(passwordKey, passwordKey, salt, count, keylength, algorithm);
          }
          else
            throw new InvalidKeySpecException("Iteration count must be positive");
        }
        else
          throw new InvalidKeySpecException("Salt not specified");
      }
      else
        throw new InvalidKeySpecException("Password not specified");
    }
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey key, Class clazz) throws InvalidKeySpecException {
    // A null key or class is rejected before the class is examined.
    if (key == null || clazz == null) {
      throw new InvalidKeySpecException("key or keySpec class is null");
    }
    if (clazz == PBEKeySpec.class) {
      if (key instanceof PasswordBasedKey) {
        PasswordBasedKey pbeKey = (PasswordBasedKey)key;
        // The password comes from the stored password key, and getSalt already returns a clone, so
        // the spec does not share the key's salt array.
        char[] password = pbeKey.getPasswordKey().getPassword();
        byte[] salt = pbeKey.getSalt();
        int iterationCount = pbeKey.getIterationCount();
        int keyLength = pbeKey.getKeyLength();
        // Round trip: a spec with iteration count 1000 and key length 0 generates a key of length
        // 192, so the exported spec reports 192, not 0.
        return new PBEKeySpec(password, salt, iterationCount, keyLength);
      }
      throw new InvalidKeySpecException("Only JsafeJCE KDF keys supported.");
    }
    // The class is checked first, so asking for any other spec class gives this message even for
    // keys from elsewhere.
    throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported");
  }
}
