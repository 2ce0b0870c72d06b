package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.ncm.key.DeviceKeyBuilder;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyAttributes;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory to create modules that hold references to specific devices.
 *
 */
public final class ModuleFactory2 {

  /**
   * Reported as the format of device keys that carry no raw material, in place of "RAW".
   */
  public static final String FORMAT_NAME = "PKCS11Key";

  private ModuleFactory2() {}

  /**
   * The PKCS#11 session parameters that reference a device are used to create a crypto module to store this reference.
   *
   * @param fipsContextState the FIPS context on which the provider was created
   * @param sessionParams the session parameters
   * @return a module for the PKCS#11 device
   */
  public static CryptoModule createModule(FipsContextState fipsContextState, PKCS11SessionParameterSpec sessionParams) {
    // Only the library name, token label and passphrase of the session spec reach the module.
    return ModuleFactory.createModuleFor(fipsContextState, sessionParams.getLibraryName(), sessionParams.getTokenLabel(), sessionParams.getPassPhrase());
  }

  /**
   * Used when converting keys from a key spec using a key factory.
   *
   * @param cm the crypto module (on a device)
   * @param keySpec the key spec
   * @param keyLabel the key class marker (private, public or otherwise secret)
   * @param pKeyType the key type
   * @return the key retrieved from the key spec
   */
  public static Key keyFromSpec(CryptoModule cm, KeySpec keySpec, byte[] keyLabel, byte[] pKeyType) throws InvalidKeySpecException {
    try {
      // A device module resolves keys through its device key builder by id; any other module gets
      // a native key object holding the spec's ids.
      if (cm.getDeviceType().equals(ProviderMode.PKCS11.toString())) {
        // The monitored wrapper is unwrapped first so that the key builder fetched below can be
        // cast to DeviceKeyBuilder.
        if (cm instanceof MonitoredCryptoModule) {
          cm = ((MonitoredCryptoModule) cm).getDelegate();
        }
        // A spec that is not a PKCS11KeySpec is treated as a PKCS11EncodedKeySpec.
        return keySpec instanceof PKCS11KeySpec ? keyFromDeviceId((PKCS11KeySpec) keySpec, (DeviceKeyBuilder) cm.getKeyBuilder(), keyLabel, pKeyType)
                                                : keyFromDeviceEncoded((PKCS11EncodedKeySpec) keySpec, (DeviceKeyBuilder) cm.getKeyBuilder(), keyLabel, pKeyType);
      } else {
        return keySpec instanceof PKCS11KeySpec ? wrapIdKey((PKCS11KeySpec) keySpec, keyLabel, pKeyType, cm)
                                                : wrapEncodedKey((PKCS11EncodedKeySpec) keySpec, keyLabel, pKeyType, cm);
      }
    } catch (CryptoException e) {
      // Device lookup failures are reported as InvalidKeySpecException, the checked type a key
      // factory may throw.
      throw new InvalidKeySpecException("Key not found on device", e);
    }
  }

  /**
   * attributes[1] holds the device id, and its first 8 bytes are dropped before lookup. For
   * example, a 20-byte field gives a 12-byte id. A field shorter than 8 bytes makes the array size
   * negative and throws.
   */
  private static Key keyFromDeviceEncoded(PKCS11EncodedKeySpec keySpec, DeviceKeyBuilder kb, byte[] keyLabel,
                                          byte[] pKeyType) {
    byte[][] attributes = PKCS11KeyCodec.decodePKCS11Key(keySpec.getEncoded());
    byte[] deviceId = attributes[1];
    // The first 8 bytes of the encoded device id are skipped
    byte[] did = new byte[deviceId.length - 8];
    System.arraycopy(deviceId, 8, did, 0, did.length);
    // The markers are compared by reference, so only the exact KeyConverter arrays pick a branch.
    // An equal copy of the bytes falls through to the secret-key lookup.
    if (keyLabel == KeyConverter.BE_INT_3) {
      if (pKeyType == KeyConverter.BE_INT_0) {
        return kb.privateKeyType0FromId(did);
      } else if (pKeyType == KeyConverter.BE_INT_1) {
        return kb.privateKeyType1FromId(did);
      } else {
        return kb.privateKeyFromId(did);
      }
    } else if (keyLabel == KeyConverter.BE_INT_2) {
      if (pKeyType == KeyConverter.BE_INT_0) {
        return kb.publicKeyType0FromId(did);
      } else if (pKeyType == KeyConverter.BE_INT_1) {
        return kb.publicKeyType1FromId(did);
      } else {
        return kb.publicKeyFromId(did);
      }
    } else {
      return kb.secretKeyFromId(did);
    }
  }

  private static Key wrapEncodedKey(PKCS11EncodedKeySpec keySpec, byte[] keyLabel, byte[] pKeyType,
                                    CryptoModule delegate) {
    byte[][] attributes = PKCS11KeyCodec.decodePKCS11Key(keySpec.getEncoded());

    // Any marker other than the private one, including a secret-key marker, yields a
    // NativePublicKey.
    if (keyLabel == KeyConverter.BE_INT_3) {
      return new NativePrivateKey(delegate, attributes[0], attributes[1], null, pKeyType);
    } else {
      return new NativePublicKey(delegate, attributes[0], attributes[1], null, pKeyType);
    }
  }

  private static Key keyFromDeviceId(PKCS11KeySpec keySpec, DeviceKeyBuilder kb, byte[] keyLabel,
                                     byte[] pKeyType) {
    if (keyLabel == KeyConverter.BE_INT_3) {
      if (pKeyType == KeyConverter.BE_INT_0) {
        return kb.privateKeyType0FromId(keySpec.getUniqueKeyID());
      } else if (pKeyType == KeyConverter.BE_INT_1) {
        return kb.privateKeyType1FromId(keySpec.getUniqueKeyID());
      } else {
        return kb.privateKeyFromId(keySpec.getUniqueKeyID());
      }
    } else if (keyLabel == KeyConverter.BE_INT_2) {
      if (pKeyType == KeyConverter.BE_INT_0) {
        return kb.publicKeyType0FromId(keySpec.getUniqueKeyID());
      } else if (pKeyType == KeyConverter.BE_INT_1) {
        return kb.publicKeyType1FromId(keySpec.getUniqueKeyID());
      } else {
        return kb.publicKeyFromId(keySpec.getUniqueKeyID());
      }
    } else {
      return kb.secretKeyFromId(keySpec.getUniqueKeyID());
    }
  }

  private static Key wrapIdKey(PKCS11KeySpec keySpec, byte[] keyLabel, byte[] pKeyType, CryptoModule delegate) {
    if (keyLabel == KeyConverter.BE_INT_3) {
      return new NativePrivateKey(delegate, keySpec.getManufacturerId(), keySpec.getUniqueKeyID(), "keyLabel", pKeyType);
    } else {
      return new NativePublicKey(delegate, keySpec.getManufacturerId(), keySpec.getUniqueKeyID(), "keyLabel", pKeyType);
    }
  }

  /**
   * Used when generating device keys.
   * 
   * @param mech the mechanism
   * @param publicKeyAttrs the public key attributes
   * @param privateKeyAttrs the private key attributes
   * @return the parameter spec
   */
  public static AlgorithmParameterSpec keyGenParams(int mech, PKCS11KeyAttributes publicKeyAttrs, PKCS11KeyAttributes privateKeyAttrs) {
    List<PKCS11KeyAttribute> attributes = buildKeyAttributes(publicKeyAttrs, privateKeyAttrs);
    return new PKCS11KeyGenParamSpec(mech, attributes);
  }

  /**
   * Used when generating device keys.
   * 
   * @param params the existing parameter spec
   * @param publicKeyAttrs the public key attributes
   * @param privateKeyAttrs the private key attributes
   * @return the parameter spec
   */
  public static AlgorithmParameterSpec keyGenParams(AlgorithmParameterSpec params, PKCS11KeyAttributes publicKeyAttrs, PKCS11KeyAttributes privateKeyAttrs) {
    List<PKCS11KeyAttribute> attributes = buildKeyAttributes(publicKeyAttrs, privateKeyAttrs);
    return new PKCS11KeyGenParamSpec(params, attributes);
  }

  /**
   * Returns null when both sides are null, so the spec gets no attribute list. Otherwise one
   * shared list is built, and a bit set on either side adds its attributes once for both keys.
   */
  private static List<PKCS11KeyAttribute> buildKeyAttributes(PKCS11KeyAttributes publicKeyAttrs, PKCS11KeyAttributes privateKeyAttrs) {
    if (publicKeyAttrs == null && privateKeyAttrs == null) {
      return null;
    }

    List<PKCS11KeyAttribute> attributes = new ArrayList<PKCS11KeyAttribute>();
    
    int pubTokenFlag = 0;
    int pubKeyUsage = 0;
    int priTokenFlag = 0;
    int priKeyUsage = 0;
    
    if (publicKeyAttrs != null) {
      pubTokenFlag = publicKeyAttrs.getTokenFlag();
      pubKeyUsage = publicKeyAttrs.getKeyUsage();
    }
    
    if (privateKeyAttrs != null) {
      priTokenFlag = privateKeyAttrs.getTokenFlag();
      priKeyUsage = privateKeyAttrs.getKeyUsage();
    }
    
    // Either side's token flag is enough, because the public and private keys share the list.
    if ((pubTokenFlag & 2) == 2
    		|| (priTokenFlag & 2) == 2) {
      attributes.add(new PKCS11KeyAttribute(354, false));
    }

    if ((pubTokenFlag & 1) == 1
    		|| (priTokenFlag & 1) == 1) {
      attributes.add(new PKCS11KeyAttribute(1, true));
    }

    // Any one of these eight usage tests adds 266 and 267, and adds each only once.
    if ((pubKeyUsage & 0x100) == 0x100
        || (priKeyUsage & 0x100) == 0x100
        || (pubKeyUsage & 0x80) == 0x80
        || (priKeyUsage & 0x80) == 0x80
        || (pubKeyUsage & 8) == 8
        || (priKeyUsage & 8) == 8
        || (pubKeyUsage & 4) == 4
        || (priKeyUsage & 4) == 4) {
      attributes.add(new PKCS11KeyAttribute(266, true));
      attributes.add(new PKCS11KeyAttribute(267, true));
    }
    
    if ((pubKeyUsage & 0x40) == 0x40
        || (priKeyUsage & 0x40) == 0x40) {
      attributes.add(new PKCS11KeyAttribute(262, true));
    }
    
    // Only one of these three branches runs, and bit 0x20 wins over 2 and 1. For example, usage
    // 0x22 gives 260 true and 261 true, while usage 3 gives 260 true and 261 false. With none of
    // the bits set, neither attribute is added.
    if ((pubKeyUsage & 0x20) == 0x20
        || (priKeyUsage & 0x20) == 0x20) {
      attributes.add(new PKCS11KeyAttribute(260, true));
      attributes.add(new PKCS11KeyAttribute(261, true));
    } else if ((pubKeyUsage & 2) == 2
        || (priKeyUsage & 2) == 2) {
      attributes.add(new PKCS11KeyAttribute(260, true));
      attributes.add(new PKCS11KeyAttribute(261, false));
    } else if ((pubKeyUsage & 1) == 1
        || (priKeyUsage & 1) == 1) {
      attributes.add(new PKCS11KeyAttribute(260, false));
      attributes.add(new PKCS11KeyAttribute(261, true));
    }

    return attributes;
  }
  
  /**
   * Determines if the supplied module is for a PKCS#11 device.
   *
   * @param cm the crypto module
   * @return true if the crypto module is for a PKCS#11 device.
   */
  public static boolean isDeviceModule(CryptoModule cm) {
    // A null module counts as not being a device module.
    return cm != null && cm.getDeviceType().equals(ProviderMode.PKCS11.toString());
  }

  /**
   * As device keys do not contain any material the key is ASN.1 encoded from its manufacturer id and key id.
   * See {@link PKCS11KeyCodec}.
   *
   * @param keyByte the key material
   * @param key the key
   * @return the key material if present otherwise the encoded key
   */
  public static byte[] encodeKeyIfEmpty(byte[] keyByte, PKCS11Key key) {
    // Only absent or empty material is replaced by the ASN.1 encoding. Encoding failures are
    // rethrown unchecked because Key.getEncoded, the caller here, declares no checked exceptions.
    if (keyByte == null || keyByte.length == 0) {
      try {
        return PKCS11KeyCodec.encodePKCS11Key(key.getManufacturerId(), key.getKeyId());
      } catch (Exception e) {
        throw new SecurityException("Could not ASN.1 encode key.", e);
      }
    }
    return keyByte;
  }
}
