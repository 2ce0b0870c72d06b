/*
 * Chooses the secret key class from the slash-separated parts of an algorithm name.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class SecretKeyCreator {
  /**
   * Names starting with KDFTLS go to TlsKdfSecretKey whatever their part count. Otherwise one part
   * gives AesSecretKey, three give Pbkdf2SecretKey, and two or four or more parts throw
   * JSAFE_UnimplementedException.
   */
  public static JSAFE_SecretKey create(String algorithm, CryptoModule crypto) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
    String[] algNameSplit = AlgNameParser.splitAlgorithm(algorithm);
    if (algNameSplit[0].startsWith("KDFTLS")) {
      return new TlsKdfSecretKey(algNameSplit, crypto);
    } else if (algNameSplit.length == 1 || algNameSplit.length == 3) {
      return algNameSplit.length == 1 ? new AesSecretKey(algNameSplit[0], crypto) : new Pbkdf2SecretKey(algNameSplit, crypto);
    } else {
      throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
    }
  }
}
