package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecretKey;

import java.security.Key;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * Pairs a converted key with whether this handle created it, so destroy clears only keys made here
 * and leaves caller-supplied keys intact.
 */
public final class SecretKeyHandle {

  private final SecretKey secretKey;
  private final boolean owned;

  private SecretKeyHandle(SecretKey secretKey, boolean owned) {
    this.secretKey = secretKey;
    this.owned = owned;
  }

  /**
   * The key inside a supplied {@link WrappedSecretKey} is given back while
   * for other Java keys a new password key is created from the supplied key's
   * password or encoded material.
   *
   * @param key the Java key
   * @param provider the provider owning the keys
   * @param modes the provider modes
   * @return the secret key handle with the converted key
   */
  public static SecretKeyHandle fromKey(Key key, FipsContextState provider, List<ProviderMode> modes) {
    if (key instanceof WrappedSecretKey) {
      // The caller's key is handed back unowned, so destroy leaves its material alone.
      return new SecretKeyHandle(((WrappedSecretKey)key).getKey(), false);
    } else {
      char[] password;
      if (key instanceof PBEKey) {
        password = ((PBEKey)key).getPassword();
      } else if (key instanceof PBEKeySpec) {
        password = ((PBEKeySpec)key).getPassword();
      } else {        
        // For any other key, the encoded bytes are turned into chars and used as the password.
        password = BigIntegerCodec.bytesToChars(key.getEncoded());
      }
      // The password key is created here, so the handle owns it and destroy clears it.
      return new SecretKeyHandle(CryptoFactory.createPasswordKey(password, 0, password.length, provider, modes), true);  
    }
  }

  /**
   * The key inside a supplied {@link WrappedSecretKey} is given back while
   * for other Java keys a new secret key is created from the supplied key's
   * material, on the crypto module if one is given.
   * 
   * @param key the Java key
   * @param algorithm the secret key algorithm
   * @param provider the provider owning the keys
   * @param modes the provider modes
   * @param cm optional crypto module
   * @return the secret key handle with the converted key
   */
  public static SecretKeyHandle fromKeyAndAlgorithm(Key key, String algorithm, FipsContextState provider, List<ProviderMode> modes, CryptoModule cm) {
    if (key instanceof WrappedSecretKey) {
      return new SecretKeyHandle(((WrappedSecretKey)key).getKey(), false);
    }
    else {
      byte[] keyData = key.getEncoded();
      // With a module, the key is built by that module's key builder; without one, CryptoFactory
      // builds it. In both cases the handle owns the key.
      SecretKey cryptoKey = ((cm != null) ? cm.getKeyBuilder().newSecretKey(keyData, 0, keyData.length, algorithm) : 
        CryptoFactory.createSecretKey(algorithm, keyData, 0, keyData.length, provider, modes));
      return new SecretKeyHandle(cryptoKey, true);
    }
  }

  /**
   * Clears the key material of the secret key only when we own it (and hence was created internally).
   */
  public void destroy() {
    if (owned) {
      secretKey.clearSensitiveData();
    }
  }

  /**
   * Gets the secret key.
   *
   * @return the secret key
   */
  public SecretKey getSecretKey() {
    return secretKey;
  }
}
