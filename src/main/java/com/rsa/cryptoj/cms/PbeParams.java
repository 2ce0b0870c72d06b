/*
 * Read-only view of password-based encryption parameters; the constants name the default PRF and
 * cipher.
 */
package com.rsa.cryptoj.cms;

public interface PbeParams {
   String DEFAULT_PRF = "PBKDF2WithSHA1";
   String DEFAULT_CIPHER = "DES_EDE/CBC/PKCS5PADDING";

   byte[] getSalt();

   int getIterationCount();

   byte[] getIv();

   String getPrfAlgorithm();
}
