/*
 * Derives key material with a TLS-style KDF from a secret, a label and a seed. The constructor
 * builds the KDF name from the first part and, when present, a digest name from the second.
 * a(byte[]...) supplies the three inputs, and generate hands them with the bit length i to the
 * KDF.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class TlsKdfSecretKey extends JSAFE_SecretKey {
  private static final String UNSUPPORTED_MSG = "Algorithm not supported: ";
  private static final String NOT_GENERATABLE_MSG = "Cannot generate, object not initialized.  ";
  private KDF kdf;
  private SecretKey secret;
  private byte[] label;
  private byte[] seed;
  private int partCount;

  TlsKdfSecretKey(String[] algNameSplit, CryptoModule crypto) throws JSAFE_UnimplementedException {
    this.k = AlgorithmNames.checkKdfName(algNameSplit[0]);
    this.c = crypto;
    // a() later returns this count, so its value is 1 or 2 depending on whether a digest part was
    // given.
    this.partCount = algNameSplit.length;
    StringBuilder algName = new StringBuilder(this.k);
    if (algNameSplit.length > 1) {
      algName.append('/');
      algName.append(AlgorithmNames.toDigestName(algNameSplit[1]));
    }

    this.kdf = crypto.newKDF(algName.toString());
  }

  protected int a() {
    return this.partCount;
  }

  protected void a(byte[]... vals) throws JSAFE_InvalidParameterException {
    if (vals != null && vals.length == 3) {
      // The secret is built by the module's key builder over all of vals[0]. Label and seed are
      // cloned, so later changes by the caller do not reach them.
      this.secret = this.c.getKeyBuilder().newSecretKey(vals[0], 0, vals[0].length);
      this.label = (byte[])vals[1].clone();
      this.seed = (byte[])vals[2].clone();
    } else {
      throw new JSAFE_InvalidParameterException("Secret, label and seed value needed for TLS KDF.");
    }
  }

  protected void c() {
  }

  public boolean checkKeyLength(int keyLen) {
    return keyLen <= this.getMaximumKeyLength() && keyLen >= this.getMinimumKeyLength();
  }

  /**
   * Wipes KDF state, label and seed before dropping them, so a() must supply new inputs before
   * generate is used again.
   */
  public void clearSensitiveData() {
    super.clearSensitiveData();
    this.kdf.clearSensitiveData();
    SecureArrays.clear(this.label);
    this.label = null;
    SecureArrays.clear(this.seed);
    this.seed = null;
  }

  /**
   * Deep-copies the KDF and the label and seed arrays, so clearing one key leaves the other's
   * copies intact.
   */
  public Object clone() throws CloneNotSupportedException {
    TlsKdfSecretKey clone = (TlsKdfSecretKey)super.clone();
    clone.kdf = (KDF)this.kdf.clone();
    clone.label = this.label == null ? null : (byte[])this.label.clone();
    clone.seed = this.seed == null ? null : (byte[])this.seed.clone();
    return clone;
  }

  /**
   * Only the bit length is checked here; label, seed and secret are passed to the KDF as they
   * stand.
   */
  public void generate() throws JSAFE_InvalidParameterException {
    if (this.i <= 0) {
      throw new JSAFE_InvalidParameterException("Cannot generate, object not initialized.  Key Length not set.");
    } else {
      AlgInputParams algParams = this.c.newAlgInputParams();
      algParams.set("label", this.label);
      algParams.set("seed", this.seed);
      algParams.set("keyBits", this.i);
      this.d = this.kdf.generate(this.secret, algParams);
    }
  }
}
