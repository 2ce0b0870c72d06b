/*
 * Helpers for TLS key derivation. It maps a protocol version and hash name to a KDF algorithm name
 * and runs that KDF through KdfTlsSecretKeyFactories. It also supplies byte concatenation, the
 * master secret label and a table of fixed padding strings.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;

import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

class TlsKdfUtil {
   public static final int VERSION_TLS10 = 769;
   public static final int VERSION_TLS12 = 771;
   private static final int FILL_BASE = 65;
   static final byte[] MASTER_SECRET_LABEL = "master secret".getBytes();
   static final byte[][] PADDING_BY_LENGTH = buildPadding();

   /**
    * Only version 771 selects the TLS 1.2 family. There "SHA384" and "SHA-384" both match, null
    * gives "KDFTLS12/null", and any other hash gives SHA256; for example (771, "SHA-512") yields
    * "KDFTLS12/SHA512". Every other version, 769 included, yields "KDFTLS10" whatever the hash.
    */
   private static String kdfAlgorithmName(int version, String hash) {
      String name;
      if(version == 771) {
         if(hash == null) {
            name = "KDFTLS12/null";
         } else if(!hash.equals("SHA224") && !hash.equals("SHA-224")) {
            if(!hash.equals("SHA384") && !hash.equals("SHA-384")) {
               if(!hash.equals("SHA512") && !hash.equals("SHA-512")) {
                  name = "KDFTLS12/SHA256";
               } else {
                  name = "KDFTLS12/SHA512";
               }
            } else {
               name = "KDFTLS12/SHA384";
            }
         } else {
            name = "KDFTLS12/SHA224";
         }
      } else {
         name = "KDFTLS10";
      }

      return name;
   }

   /**
    * Any failure in building the factory or deriving the key surfaces as IllegalStateException,
    * without the original exception attached.
    */
   static byte[] computeSecret(int type, byte[] secretBytes, byte[] labelBytes, byte[] seedBytes, int version, String hash, ProviderConfig config, List<ProviderMode> modes) {
      String algorithm = kdfAlgorithmName(version, hash);

      try {
         SecretKey key = (new KdfTlsSecretKeyFactories(algorithm, config, modes)).engineGenerateSecret(new TLSKDFKeyGenSpec(type, secretBytes, labelBytes, seedBytes));
         return key.getEncoded();
      } catch (Exception e) {
         throw new IllegalStateException("Could not compute secret.");
      }
   }

   /**
    * For example, arrays of length 3 and 2 give a 5-byte array with the first array's bytes in
    * front.
    */
   static byte[] concat(byte[] first, byte[] second) {
      int firstLength = first.length;
      int secondLength = second.length;
      byte[] dst = new byte[firstLength + secondLength];
      System.arraycopy(first, 0, dst, 0, firstLength);
      System.arraycopy(second, 0, dst, firstLength, secondLength);
      return dst;
   }

   // Entry i holds i + 1 copies of the letter 'A' + i
   private static byte[][] buildPadding() {
      // Ten entries, so lengths run from 1 to 10; entry 9 is ten bytes of 74.
      byte[][] paddingBytesByLength = new byte[10][];

      for(int i = 0; i < paddingBytesByLength.length; ++i) {
         byte[] bytes = new byte[i + 1];
         Arrays.fill(bytes, (byte) (65 + i));
         paddingBytesByLength[i] = bytes;
      }

      return paddingBytesByLength;
   }
}
