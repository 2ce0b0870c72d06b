/*
 * Turns keys into JSAFE key objects, either by wrapping an existing key or by creating an empty
 * key from an algorithm name. Wrapping dispatches on the key's runtime type, EC, RSA or DSA, with
 * el or em as the fallback for any other key. Name-based creation accepts "EC", "RSA", "DSA", "DH"
 * and "X942DH", and throws JSAFE_UnimplementedException for anything else. Private and public
 * methods mirror each other: er/eu/eo/el and es/ev/ep/em.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class ej
{
  /**
   * The name is appended with no space, e.g. "Algorithm not supported:AES".
   */
  private static final String a = "Algorithm not supported:";

  public static JSAFE_PrivateKey a(PrivateKey key, CryptoModule module) {
    JSAFE_PrivateKey wrapped;
    // Any other key type, including a null key, for which every instanceof test fails, is wrapped
    // by el.
    if ((key instanceof ECPrivateKey))
      wrapped = new er(module, key);
    else if ((key instanceof RSAPrivateKey))
      wrapped = new eu(module, key);
    else if ((key instanceof DSAPrivateKey))
      wrapped = new eo(module, key);
    else
      wrapped = new el(module, key);
    return wrapped;
  }

  public static JSAFE_PublicKey a(PublicKey key, CryptoModule module) {
    JSAFE_PublicKey wrapped;
    // Any other key type, including null, falls through to em.
    if ((key instanceof ECPublicKey))
      wrapped = new es(module, key);
    else if ((key instanceof RSAPublicKey))
      wrapped = new ev(module, key);
    else if ((key instanceof DSAPublicKey))
      wrapped = new ep(module, key);
    else
      wrapped = new em(module, key);
    return wrapped;
  }

  public static JSAFE_PublicKey a(String algorithm, CryptoModule module)
    throws JSAFE_UnimplementedException
  {
    JSAFE_PublicKey key;
    // Literal-first equals makes a null name reach the exception ("…:null") rather than fail;
    // "X942DH" is passed on to em as "DH".
    if ("EC".equals(algorithm))
      key = new es(module, algorithm);
    else if ("RSA".equals(algorithm))
      key = new ev(module, algorithm);
    else if ("DSA".equals(algorithm))
      key = new ep(module, algorithm);
    else if (("DH".equals(algorithm)) || ("X942DH".equals(algorithm)))
      key = new em(module, "DH");
    else
      throw new JSAFE_UnimplementedException("Algorithm not supported:" + algorithm);
    return key;
  }

  public static JSAFE_PrivateKey b(String algorithm, CryptoModule module)
    throws JSAFE_UnimplementedException
  {
    JSAFE_PrivateKey key;
    // Same mapping as the public case; "X942DH" keys are created under the name "DH".
    if ("EC".equals(algorithm))
      key = new er(module, algorithm);
    else if ("RSA".equals(algorithm))
      key = new eu(module, algorithm);
    else if ("DSA".equals(algorithm))
      key = new eo(module, algorithm);
    else if (("DH".equals(algorithm)) || ("X942DH".equals(algorithm)))
      key = new el(module, "DH");
    else
      throw new JSAFE_UnimplementedException("Algorithm not supported:" + algorithm);
    return key;
  }
}
