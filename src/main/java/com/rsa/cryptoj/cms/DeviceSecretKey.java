/*
 * Presents a key held on a PKCS#11 device as a Java secret key with an algorithm name chosen by
 * the caller. Device calls cast the wrapped key to DeviceKey and rethrow CryptoException as
 * SecurityException. When the wrapped key has no material, the encoded form and the format name
 * come from ModuleFactory2's PKCS#11 key encoding.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.jsafe.provider.PKCS11Key;

/**
 * A secret key that refers to a key held on a PKCS#11 device.
 */
public class DeviceSecretKey extends WrappedSecretKey implements PKCS11Key {

  private final String algorithm;

  public DeviceSecretKey(SecretKey key, String algorithm) {
    super(key);
    this.algorithm = algorithm;
  }

  @Override
  public void delete() {
    // The cast requires the wrapped key to be a DeviceKey, and any other key type throws
    // ClassCastException.
    DeviceKey cryptoKey = (DeviceKey) key;
    try {
      cryptoKey.deleteKeyFromDevice();
    } catch (CryptoException e) {
      throw new SecurityException(e);
    }
  }

  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  @Override
  public byte[] getEncoded() {
    // Null or empty material is replaced by the ASN.1 encoding of the manufacturer id and
    // getKeyId, so callers get a reference to the device key instead of null.
    return ModuleFactory2.encodeKeyIfEmpty(super.getEncoded(), this);
  }

  @Override
  public String getFormat() {
    // WrappedSecretKey.getEncoded returns null exactly when the key data is null or empty, and
    // only then is FORMAT_NAME reported instead of "RAW".
    return super.getEncoded() != null ? super.getFormat() : ModuleFactory2.FORMAT_NAME;
  }

  @Override
  public byte[] getKeyId() {
    DeviceKey cryptoKey = (DeviceKey) key;
    try {
      byte[] keyHandle = cryptoKey.getKeyID();
      // The suffix depends only on the algorithm name: "AES" selects one constant and every other
      // name selects the other, with a case-sensitive match.
      byte[] pId = algorithm.equals("AES") ? KeyConverter.BE_INT_31 : KeyConverter.BE_INT_16;
      // The id combines the device handle with two KeyConverter constants.
      return KeyConverter.concatBytes3(keyHandle, KeyConverter.BE_INT_4, pId);
    } catch (CryptoException e) {
      throw new SecurityException(e);
    }
  }

  @Override
  public byte[] getManufacturerId() {
    return ((DeviceKey) key).getManufacturerID();
  }
}
