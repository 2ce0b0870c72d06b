/*
 * Wraps key identifier bytes so that they compare by content: equal arrays give equal objects and
 * equal hashes, which lets them serve as map keys.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;

class KeyIdentifier {
   private final byte[] bytes;

   KeyIdentifier(byte[] bytes) {
      this.bytes = bytes;
   }

   public byte[] getBytes() {
      return this.bytes;
   }

   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof KeyIdentifier)) {
         return false;
      } else {
         KeyIdentifier other = (KeyIdentifier)obj;
         return Arrays.equals(this.bytes, other.bytes);
      }
   }

   @Override
   public int hashCode() {
      // Sums the signed byte values; for example {1, -1} and {0} both hash to 0.
      int hashCode = 0;

      for(int i = 0; i < this.bytes.length; ++i) {
         hashCode += this.bytes[i];
      }

      return hashCode;
   }
}
