/*
 * Builds an AES or XTS-AES secret key from a single cipher name. The constructor normalizes the
 * name and picks a default bit length from its suffix, then init records the module, the caller's
 * name and that length. Later, generate asks the module for a key generator under the base
 * algorithm name, which is AES for every AES-prefixed name. Both generate and c() refuse to
 * proceed while j is unset.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class AesSecretKey extends JSAFE_SecretKey {
  private static final int AES_KEY_TYPE = 1;
  private static final String UNSUPPORTED_MSG = "Algorithm not supported: ";
  private static final String AES256_NAME = "AES256";
  private static final String AES192_NAME = "AES192";
  private static final String AES128_NAME = "AES128";
  private static final String AES_NAME = "AES";
  private String algorithm;

  /**
   * A null normalized name, or an AES or XTS name with any other suffix, throws
   * JSAFE_UnimplementedException. AES128, AES192 and AES256 map to 128, 192 and 256 bits.
   */
  AesSecretKey(String alg, CryptoModule crypto) throws JSAFE_UnimplementedException {
    String name = AlgorithmNames.normalizeCipherName(alg);
    if (name == null) {
      throw new JSAFE_UnimplementedException("Algorithm not supported: " + alg);
    } else {
      int aesLen = -1;
      int xtsLen = 256;
      if (name.startsWith("AES")) {
        if (name.equalsIgnoreCase("AES128")) {
          aesLen = 128;
        } else if (name.equalsIgnoreCase("AES192")) {
          aesLen = 192;
        } else if (name.equalsIgnoreCase("AES256")) {
          aesLen = 256;
        } else if (!name.equalsIgnoreCase("AES")) {
          throw new JSAFE_UnimplementedException("Algorithm not supported: " + alg);
        }
      }

      // XTS key lengths cover both of its AES keys
      if (name.startsWith("XTS")) {
        if (name.equalsIgnoreCase("XTS-AES128")) {
          xtsLen = 256;
        } else if (name.equalsIgnoreCase("XTS-AES256")) {
          xtsLen = 512;
        } else if (!name.equalsIgnoreCase("XTS-AES")) {
          throw new JSAFE_UnimplementedException("Algorithm not supported: " + alg);
        } else {
          xtsLen = aesLen;
        }
      } else {
        // Names outside the XTS branch keep the length chosen by the AES branch; for example,
        // AES192 passes 192 to init.
        xtsLen = aesLen;
      }

      this.init(crypto, name, alg, xtsLen);
    }
  }

  /**
   * Every AES-prefixed name becomes the generator name AES, and other normalized names are kept as
   * given. k keeps the caller's original string and i receives defLen.
   */
  private void init(CryptoModule crypto, String name, String alg, int defLen) {
    this.c = crypto;
    this.k = alg;
    if (name.startsWith("AES")) {
      this.algorithm = "AES";
    } else {
      this.algorithm = name;
    }

    this.i = defLen;
  }

  protected int a() {
    return 1;
  }

  protected void a(byte[]... vals) {
  }

  /**
   * Throws JSAFE_InvalidUseException while j is null.
   */
  protected void c() throws JSAFE_InvalidUseException {
    if (this.j == null) {
      throw new JSAFE_InvalidUseException("Need a random object.");
    }
  }

  /**
   * Accepts keyLen only inside the superclass minimum and maximum. When the caller's name k starts
   * with AES, it must also be exactly 128, 192 or 256, so 160 fails for AES128 even if the range
   * allows it.
   */
  public boolean checkKeyLength(int keyLen) {
    boolean groovy = keyLen <= this.getMaximumKeyLength() && keyLen >= this.getMinimumKeyLength();
    boolean validAES = !this.k.startsWith("AES") || keyLen == 128 || keyLen == 192 || keyLen == 256;
    return groovy && validAES;
  }

  public void clearSensitiveData() {
    super.clearSensitiveData();
  }

  public Object clone() throws CloneNotSupportedException {
    AesSecretKey clone = (AesSecretKey)super.clone();
    clone.algorithm = this.algorithm;
    return clone;
  }

  /**
   * Passes the generator to a(gen) only for the PKCS11 device. It then checks j through
   * ByteConverter.checkRandom and generates i bits into d; AES256, for example, yields 256 bits
   * from an AES generator.
   */
  public void generate() {
    KeyGenerator gen = this.c.newKeyGenerator(this.algorithm);
    if (this.getDevice().equalsIgnoreCase(DeviceType.PKCS11.toString())) {
      this.a(gen);
    }

    ByteConverter.checkRandom(this.j);
    this.d = gen.generate(this.i, this.j);
  }
}
