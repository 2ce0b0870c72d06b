/*
 * Serves as the shared base of a JCA KeyFactorySpi for one algorithm, bound to a crypto module
 * chosen at construction. Encoded keys are handled here: X.509 and PKCS#8 encodings are checked
 * against the algorithm id read from the encoding, decoded into module keys, and wrapped as
 * provider keys through ProviderKeyFactory. Subclasses supply the non-encoded spec handling, key
 * support checks and an optional public-key check. The static fromPrivateKey and fromPublicKey
 * move keys into a given module: wrappers of this provider are unwrapped, PKCS#11 native keys are
 * rebuilt through the native key builder, and foreign keys are re-decoded from their encoding.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public abstract class KeyFactoryBase extends KeyFactorySpi implements Serializable {
  private static final String unknownKeyMessage = "Unknown key.";
  /**
   * Messages shared with subclasses in this package; the mismatch text also appears as literals in
   * engineGetKeySpec.
   */
  static final String specMismatchMessage = "Key spec does not match the key.";
  static final String pkcs11MismatchMessage = "PKCS11 Key used with non-PKCS11 provider.";
  /**
   * Comes from cryptoModule's key builder; stays null when the constructor got neither a module
   * nor device types.
   */
  protected KeyBuilder keyBuilder;
  final String algorithm;
  CryptoModule cryptoModule;

  /**
   * An explicit module takes precedence; otherwise the first available module for the device types
   * is used. If both are null, cryptoModule and keyBuilder stay null, so the encoded-key paths
   * cannot decode.
   */
  public KeyFactoryBase(
      final String algorithm,
      final FipsContextState contextState,
      final List<DeviceType> deviceTypes,
      final CryptoModule cryptoModule) {
    if (cryptoModule != null) {
      this.cryptoModule = cryptoModule;
      this.keyBuilder = this.cryptoModule.getKeyBuilder();
    } else if (deviceTypes != null) {
      this.cryptoModule = ModuleFactory.getFirstAvailableModule(contextState, deviceTypes);
      this.keyBuilder = this.cryptoModule.getKeyBuilder();
    }
    this.algorithm = algorithm;
  }

  /**
   * Rebuilds a native private key by reference. The target module must report the PKCS11 device
   * type, and its key builder, after unwrapping a monitoring wrapper, must be a NativeKeyBuilder.
   */
  private static PrivateKey convertPrivateKey(CryptoModule module, PrivateKey key)
      throws InvalidKeyException {
    if (!module.getDeviceType().equals(DeviceType.PKCS11.toString())) {
      throw new InvalidKeyException(pkcs11MismatchMessage);
    } else {
      // A MonitoredCryptoModule is unwrapped because its own key builder would not pass the
      // NativeKeyBuilder cast below.
      CryptoModule m = module instanceof MonitoredCryptoModule
          ? ((MonitoredCryptoModule) module).getDelegate()
          : module;
      NativePrivateKey nkey = (NativePrivateKey) key;
      com.rsa.crypto.ncm.key.NativeKeyBuilder builder =
          (com.rsa.crypto.ncm.key.NativeKeyBuilder) m.getKeyBuilder();
      // RSA and DSA have dedicated builders; any other algorithm name goes to the default builder.
      if (nkey.getAlg().equals("RSA")) {
        return builder.buildRsaPrivateKey(nkey.getKeyReference());
      } else {
        return nkey.getAlg().equals("DSA")
            ? builder.buildDsaPrivateKey(nkey.getKeyReference())
            : builder.buildDefaultPrivateKey(nkey.getKeyReference());
      }
    }
  }

  /**
   * Three routes into the target module: a native key inside this provider's wrapper is rebuilt on
   * the PKCS#11 module, another wrapped key goes through KeyConverter, and a foreign key is
   * decoded from its PKCS#8 encoding.
   */
  public static PrivateKey fromPrivateKey(
      java.security.PrivateKey key,
      String algorithm,
      CryptoModule module)
      throws InvalidKeyException {
    if (key instanceof AbstractPrivateKeyImpl) {
      PrivateKey privateKey = ((AbstractPrivateKeyImpl) key).getKey();
      if (privateKey instanceof NativePrivateKey) {
        return convertPrivateKey(module, privateKey);
      } else {
        try {
          return (PrivateKey) KeyConverter.convertKey(privateKey, module);
        } catch (com.rsa.crypto.InvalidKeyException ex) {
          throw new InvalidKeyException(ex);
        }
      }
    } else {
      byte[] encoding = key.getEncoded();
      // Foreign keys need an exact match between the encoded algorithm id and the requested
      // algorithm, unlike generatePrivateFromSpec's substring test.
      if (!KeyEncoding.readAlgorithmId(encoding, 0, false).equals(algorithm)) {
        throw new InvalidKeyException("Invalid Private Key");
      } else {
        try {
          return KeyEncoding.decodePrivateKey(encoding, 0, module);
        } catch (InvalidAlgorithmParameterException ex) {
          throw new InvalidKeyException(ex.getMessage());
        }
      }
    }
  }

  /**
   * Public counterpart of convertPrivateKey; it rebuilds the key from its key id rather than a key
   * reference, under the same PKCS11 and NativeKeyBuilder requirements.
   */
  private static PublicKey convertPublicKey(CryptoModule module, PublicKey key)
      throws InvalidKeyException {
    if (!module.getDeviceType().equals(DeviceType.PKCS11.toString())) {
      throw new InvalidKeyException(pkcs11MismatchMessage);
    } else {
      CryptoModule m = module instanceof MonitoredCryptoModule
          ? ((MonitoredCryptoModule) module).getDelegate()
          : module;
      NativePublicKey nkey = (NativePublicKey) key;
      com.rsa.crypto.ncm.key.NativeKeyBuilder builder =
          (com.rsa.crypto.ncm.key.NativeKeyBuilder) m.getKeyBuilder();
      if (nkey.getAlg().equals("RSA")) {
        return builder.buildRsaPublicKey(nkey.getKeyId());
      } else {
        return nkey.getAlg().equals("DSA")
            ? builder.buildDsaPublicKey(nkey.getKeyId())
            : builder.buildDefaultPublicKey(nkey.getKeyId());
      }
    }
  }

  /**
   * Mirrors fromPrivateKey for public keys, with the encoding read as X.509; the KeyConverter
   * route here lets module exceptions pass through unwrapped.
   */
  public static PublicKey fromPublicKey(
      java.security.PublicKey key,
      String algorithm,
      CryptoModule module)
      throws InvalidKeyException {
    if (key instanceof PublicKeyWrapper) {
      PublicKey publicKey = ((PublicKeyWrapper) key).getKey();
      return !(publicKey instanceof NativePublicKey)
          ? (PublicKey) KeyConverter.convertKey(publicKey, module)
          : convertPublicKey(module, publicKey);
    } else {
      byte[] encoding = key.getEncoded();
      if (!KeyEncoding.readAlgorithmId(encoding, 0, true).equals(algorithm)) {
        throw new InvalidKeyException("Invalid Public Key");
      } else {
        try {
          return KeyEncoding.decodePublicKey(encoding, 0, module);
        } catch (InvalidAlgorithmParameterException ex) {
          throw new InvalidKeyException(ex.getMessage());
        }
      }
    }
  }

  /**
   * Decodes an X.509 encoding into the bound module and runs the subclass's checkPublicKey before
   * wrapping it as a provider key. Decode failures surface as InvalidKeySpecException.
   */
  java.security.PublicKey generatePublicFromSpec(EncodedKeySpec encodedKeySpec)
      throws InvalidKeySpecException {
    byte[] encoding = encodedKeySpec.getEncoded();
    String keyAlgorithm = KeyEncoding.readAlgorithmId(encoding, 0, true);
    if (!this.isAlgorithm(keyAlgorithm)) {
      throw new InvalidKeySpecException("Invalid " + this.algorithm + " public key encoding.");
    } else {
      try {
        PublicKey key = KeyEncoding.decodePublicKey(encoding, 0, this.cryptoModule);
        this.checkPublicKey(key);
        return ProviderKeyFactory.toProviderKey(this.algorithm, key, this.cryptoModule);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new InvalidKeySpecException(ex.getMessage());
      }
    }
  }

  abstract java.security.PublicKey generatePublicKey(KeySpec keySpec)
      throws InvalidKeySpecException;

  /**
   * Hook that lets subclasses reject decoded public keys by throwing; the default accepts every
   * key.
   */
  void checkPublicKey(PublicKey publicKey)
      throws InvalidKeySpecException {
  }

  /**
   * Exact match by default; subclasses can override it to accept other ids on the public path.
   */
  boolean isAlgorithm(String algorithm) {
    return this.algorithm.equals(algorithm);
  }

  abstract KeySpec keyToSpec(Key key, Class cls)
      throws InvalidKeySpecException;

  protected abstract boolean supportsKey(Key key);

  java.security.PrivateKey generatePrivateFromSpec(EncodedKeySpec encodedKeySpec)
      throws InvalidKeySpecException {
    byte[] encoding = encodedKeySpec.getEncoded();
    String keyAlgorithm = KeyEncoding.readAlgorithmId(encoding, 0, false);
    // Accepts any encoded algorithm id that contains this factory's algorithm as a substring, so a
    // factory for "RSA" also accepts a longer id containing "RSA". There is no check hook on this
    // path.
    if (keyAlgorithm.indexOf(this.algorithm) < 0) {
      throw new InvalidKeySpecException("Invalid " + this.algorithm + " private key encoding.");
    } else {
      try {
        PrivateKey key = KeyEncoding.decodePrivateKey(encoding, 0, this.cryptoModule);
        return ProviderKeyFactory.toProviderKey(this.algorithm, key, this.cryptoModule);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new InvalidKeySpecException(ex.getMessage());
      }
    }
  }

  abstract java.security.PrivateKey generatePrivateKey(KeySpec keySpec)
      throws InvalidKeySpecException;

  /**
   * Encoded specs must be PKCS#8; any other KeySpec goes to the subclass's generatePrivateKey.
   */
  @Override
  public java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec)
      throws InvalidKeySpecException {
    if (!(keySpec instanceof EncodedKeySpec)) {
      return this.generatePrivateKey(keySpec);
    } else if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
      throw new InvalidKeySpecException("An PKCS8EncodedKeySpec is required.");
    } else {
      return this.generatePrivateFromSpec((PKCS8EncodedKeySpec) keySpec);
    }
  }

  /**
   * Encoded specs must be X.509; any other KeySpec goes to the subclass's generatePublicKey.
   */
  @Override
  public java.security.PublicKey engineGeneratePublic(KeySpec keySpec)
      throws InvalidKeySpecException {
    if (keySpec instanceof EncodedKeySpec) {
      if (!(keySpec instanceof X509EncodedKeySpec)) {
        throw new InvalidKeySpecException("An X509EncodedKeySpec is required.");
      } else {
        return this.generatePublicFromSpec((X509EncodedKeySpec) keySpec);
      }
    } else {
      return this.generatePublicKey(keySpec);
    }
  }

  /**
   * X.509 and PKCS#8 requests are answered from the key's own encoding after the key type is
   * checked; any other spec class goes to keyToSpec.
   */
  @Override
  public KeySpec engineGetKeySpec(Key key, Class keySpec)
      throws InvalidKeySpecException {
    if (!this.supportsKey(key)) {
      throw new InvalidKeySpecException("Key algorithm is not correct.");
    } else if (keySpec != X509EncodedKeySpec.class) {
      if (keySpec != PKCS8EncodedKeySpec.class) {
        return this.keyToSpec(key, keySpec);
      } else if (!(key instanceof java.security.PrivateKey)) {
        throw new InvalidKeySpecException("Key spec does not match the key.");
      } else {
        byte[] encodedKey = key.getEncoded();
        // A private key with a null or empty encoding cannot produce a PKCS#8 spec, and is
        // reported as a mismatch.
        if (encodedKey != null && encodedKey.length != 0) {
          PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(encodedKey);
          // The byte array returned by getEncoded is wiped once the spec has been built from it.
          SecureMemory.Wiper.clear(encodedKey);
          return pkcs8Spec;
        } else {
          throw new InvalidKeySpecException("Key spec does not match the key.");
        }
      }
    } else if (!(key instanceof java.security.PublicKey)) {
      throw new InvalidKeySpecException("Key spec does not match the key.");
    } else {
      byte[] encodedKey = key.getEncoded();
      X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(encodedKey);
      SecureMemory.Wiper.clear(encodedKey);
      return x509Spec;
    }
  }

  /**
   * Keys already wrapped by this provider are cloned. Other public or private keys are re-encoded
   * and decoded through the matching spec path, so they pass the same algorithm checks.
   */
  @Override
  public Key engineTranslateKey(Key key)
      throws InvalidKeyException {
    if (!this.supportsKey(key)) {
      throw new InvalidKeyException("Key does not have correct algorithm.");
    } else {
      try {
        if (key instanceof java.security.PublicKey) {
          if (key instanceof PublicKeyWrapper) {
            return (Key) ((PublicKeyWrapper) key).clone();
          } else {
            X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(key.getEncoded());
            return this.generatePublicFromSpec(x509Spec);
          }
        } else if (key instanceof java.security.PrivateKey) {
          if (key instanceof AbstractPrivateKeyImpl) {
            return (Key) ((AbstractPrivateKeyImpl) key).clone();
          } else {
            PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(key.getEncoded());
            return this.generatePrivateFromSpec(pkcs8Spec);
          }
        } else {
          throw new InvalidKeyException("Unknown key.");
        }
      } catch (InvalidKeySpecException ex) {
        throw new InvalidKeyException("Unknown key.");
      } catch (CloneNotSupportedException ex) {
        throw new InvalidKeyException("Unknown key.");
      }
    }
  }
}
