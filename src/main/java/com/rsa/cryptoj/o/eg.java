/*
 * Converts a secret key to and from a BER-encoded "SecretKeyInfo" structure whose algorithm name
 * is held as UTF-16BE bytes. The encoder turns the name into bytes and hands them, with the key
 * bytes, to a_2 to produce the encoding. The decoder parses the structure, returns the name
 * through a one-element array and returns the key bytes. The first method chains the decoder with
 * ex.a to build a JSAFE_SecretKey for a module.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class eg
  implements Serializable, Cloneable
{
  private static final String a = "Could not decode secret key from BER.";
  private static final String b = "Could not BER encode the secret key.";
  /**
   * The same charset encodes and decodes the name, so both directions must keep agreeing on it.
   */
  private static final Charset c = Charset.forName("UTF-16BE");

  public static JSAFE_SecretKey a(CryptoModule module, byte[] source, int offset) throws JSAFE_InvalidKeyException {
    JSAFE_SecretKey key;
    // Out-parameter: the decoder fills slot 0 with the algorithm name it reads.
    String[] algo = new String[1];
    byte[] keyData = a(algo, source, offset);
    try {
      key = ex.a(algo[0], module);
      key.setSecretKeyData(keyData, 0, keyData.length);
    }
    catch (JSAFE_UnimplementedException e) {
      throw new JSAFE_InvalidKeyException(e);
    }
    catch (JSAFE_InvalidParameterException e) {
      // Both failures surface as JSAFE_InvalidKeyException with the original exception as cause.
      throw new JSAFE_InvalidKeyException(e);
    }
    finally {
      // Runs on success and on failure alike, so the intermediate key bytes always reach dk.a.
      dk.a(keyData);
    }
    return key;
  }

  public static byte[] a(String algorithm, byte[] keyValue) throws JSAFE_InvalidKeyException {
    try {
      byte[] algoBytes = c.encode(algorithm).array();
      ad keyBytes = new ad(keyValue);
      // The algorithm field is passed as a two-item array, the name bytes and a null second item,
      // followed by the wrapped key value.
      return a_2.a(a_2.a("SecretKeyInfo", new Object[] { new Object[] { algoBytes, null }, keyBytes }));
    }
    catch (b_2 e) {
      throw new JSAFE_InvalidKeyException("Could not BER encode the secret key.");
    }
  }

  public static byte[] a(String[] algorithm, byte[] source, int sourceStart) throws JSAFE_InvalidKeyException
  {
    // The caller must pass exactly one slot; null or any other length is rejected before parsing
    // starts.
    if ((algorithm == null) || (algorithm.length != 1)) {
      throw new JSAFE_InvalidKeyException("Could not decode secret key from BER.");
    }
    try {
      d_2 node = a_2.a("SecretKeyInfo", source, sourceStart);

      ad value = (ad)node.a("secretKey");

      byte[] algorithmBytes = ((ad)node.a("secretKeyAlgorithm")
        .a("algorithm"))
        .g();
      algorithm[0] = c.decode(ByteBuffer.wrap(algorithmBytes)).toString();

      // An absent secretKey field yields an empty array, not null, so callers can read length
      // safely.
      byte[] keyBytes = new byte[0];
      if (value != null) {
        keyBytes = value.g();
      }
      return keyBytes;
    }
    catch (b_2 e) {
      throw new JSAFE_InvalidKeyException("Could not decode secret key from BER.");
    }
  }
}
