/*
 * Derives a secret key from a password with a password-based KDF, configured by a three-part name
 * of KDF, digest and a PKCS5V2PBE parameter. The constructor checks the KDF and digest names,
 * reads the iteration count and creates the module's KDF. Before generate runs, i must be
 * positive, h must hold a non-empty password and setSalt must have stored a salt. generate then
 * passes salt, iteration count and bit length to the KDF.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class Pbkdf2SecretKey extends JSAFE_SecretKey {
  private static final int PBKDF2_KEY_TYPE = 3;
  private static final String UNSUPPORTED_MSG = "Algorithm not supported: ";
  private static final String NOT_GENERATABLE_MSG = "Cannot generate, object not initialized.  ";
  private int iterationCount;
  private KDF kdf;
  byte[] salt;

  Pbkdf2SecretKey(String[] algNameSplit, CryptoModule crypto) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
    String kdfName = AlgorithmNames.checkKdfName(algNameSplit[0]);
    String digAlg = AlgorithmNames.toDigestName(algNameSplit[1]);
    if (!algNameSplit[2].startsWith("PKCS5V2PBE")) {
      throw new JSAFE_UnimplementedException("Algorithm not supported: " + algNameSplit[2]);
    } else {
      // Only the value after the first dash is used, so PKCS5V2PBE-2048 gives 2048. No value, or
      // more than one, falls back to 1000.
      int[] iter = AlgNameParser.parseIntParams(algNameSplit[2]);
      if (iter.length != 1) {
        iter = new int[]{1000};
      }

      this.k = kdfName;
      this.c = crypto;
      this.iterationCount = iter[0];
      // The KDF is requested as k and the digest name joined by a slash.
      this.kdf = crypto.newKDF(this.k + "/" + digAlg);
    }
  }

  protected int a() {
    return 3;
  }

  protected void a(byte[]... vals) {
  }

  protected void c() {
  }

  public boolean checkKeyLength(int keyLen) {
    return keyLen <= this.getMaximumKeyLength() && keyLen >= this.getMinimumKeyLength();
  }

  /**
   * Wipes the KDF state and salt bytes before dropping them and resets the count to 1000, so
   * generate needs a new salt afterwards.
   */
  public void clearSensitiveData() {
    super.clearSensitiveData();
    this.kdf.clearSensitiveData();
    SecureArrays.clear(this.salt);
    this.salt = null;
    this.iterationCount = 1000;
  }

  /**
   * Deep-copies the KDF and salt, so clearing one key does not wipe the other's salt.
   */
  public Object clone() throws CloneNotSupportedException {
    Pbkdf2SecretKey clone = (Pbkdf2SecretKey)super.clone();
    clone.kdf = (KDF)this.kdf.clone();
    clone.iterationCount = this.iterationCount;
    clone.salt = this.salt == null ? null : (byte[])this.salt.clone();
    return clone;
  }

  /**
   * Checks run in order: bit length, then password, then salt. The first missing item is named in
   * the exception message.
   */
  public void generate() throws JSAFE_InvalidParameterException {
    if (this.i <= 0) {
      throw new JSAFE_InvalidParameterException("Cannot generate, object not initialized.  Key Length not set.");
    } else if (this.h != null && this.h.getPassword() != null && this.h.getPassword().length > 0) {
      if (this.salt != null && this.salt.length != 0) {
        AlgInputParams algParams = this.c.newAlgInputParams();
        algParams.set("salt", this.salt);
        algParams.set("iterCount", this.iterationCount);
        algParams.set("keyBits", this.i);
        this.d = this.kdf.generate(this.h, algParams);
      } else {
        throw new JSAFE_InvalidParameterException("Cannot generate, object not initialized.  Salt not set.");
      }
    } else {
      throw new JSAFE_InvalidParameterException("Cannot generate, object not initialized.  Password not set.");
    }
  }

  /**
   * Returns a copy so callers cannot change the stored salt.
   */
  public byte[] getSalt() throws JSAFE_InvalidKeyException {
    if (this.salt == null) {
      throw new JSAFE_InvalidKeyException("Key object not set with a salt.");
    } else {
      byte[] ret = new byte[this.salt.length];
      System.arraycopy(this.salt, 0, ret, 0, this.salt.length);
      return ret;
    }
  }

  /**
   * A null array or an out-of-range offset and length leaves the salt unchanged without error. A
   * zero len stores an empty salt, which generate rejects.
   */
  public void setSalt(byte[] s, int off, int len) {
    if (s == null) {
      return;
    }

    if (off >= 0 && len >= 0 && off + len <= s.length) {
      this.salt = new byte[len];
      System.arraycopy(s, off, this.salt, 0, len);
    }
  }
}
