/*
 * Represents a cipher algorithm ID that is either password-based or plain, built from a
 * transformation string or from BER. AlgNameParser splits names into segments. For transformations
 * starting with "PB", a new AlgInputParams from the CryptoModule is filled by buildPbeName;
 * otherwise params stay null. The isPbe flag then decides which segment holds the digest and the
 * cipher, and whether salt and iteration data can exist.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class PbeAlgId extends AbstractAlgorithm {

   /**
    * Key for the key size in params; getIterationAndKeyBits reads the same key as a literal
    * string.
    */
   public static final String KEY_BITS_SPECIFIED = "keyBitsSpecified";
   private boolean isPbe;

   public static PbeAlgId fromTransformation(CryptoModule cm, String transformation) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
      String[] segments = AlgNameParser.splitAlgorithm(transformation);
      // The prefix test is case-sensitive, so "pbe..." takes the plain route.
      boolean usePbe = transformation.startsWith("PB");

      Object params;
      String fullName;
      if(usePbe) {
         params = cm.newAlgInputParams();
         fullName = AlgorithmNames.buildPbeName(segments, (AlgInputParams)params);
      } else {
         params = null;
         fullName = AlgorithmNames.buildAlgorithmName(segments);
      }

      return new PbeAlgId(usePbe, segments, fullName, (AlgInputParams)params);
   }

   public static PbeAlgId fromBer(byte[] encoded, int offset) throws JSAFE_UnimplementedException {
      try {
         // BER-decoded IDs are always plain with null params, so salt and iteration getters give
         // empty results for them.
         String algorithm = AlgorithmID.berDecodeAlgID(encoded, offset, 15, null);
         String[] nameData = AlgNameParser.splitAlgorithm(algorithm);
         String fullName = AlgorithmNames.buildAlgorithmName(nameData);
         return new PbeAlgId(false, nameData, fullName, (AlgInputParams)null);
      } catch (ASN_Exception e) {
         throw new JSAFE_UnimplementedException("Could not decode BER(" + e.getMessage() + ")");
      }
   }

   private PbeAlgId(boolean isPbeAlg, String[] names, String fullName, AlgInputParams params) {
      super(names, fullName, params);
      this.isPbe = isPbeAlg;
   }

   public void setSalt(byte[] salt, int saltOffset, int saltLength) {
      // Ignored for plain IDs, whose params are null.
      if (this.isPbe) {
         this.params.set("salt", ArrayUtil.copyRange(salt, saltOffset, saltLength));
      }

   }

   public static int findEndOffset(byte[] berEncoding, int startOffset) throws JSAFE_UnimplementedException {
      try {
         // Returns the offset just past the AlgorithmIdentifier at startOffset.
         return AlgorithmID.findNextOffset(berEncoding, startOffset, 11);
      } catch (ASN_Exception e) {
         throw new JSAFE_UnimplementedException("Could not read BER data.(" + e.getMessage() + ")");
      }
   }

   @Override
   public byte[] getEncoded() throws JSAFE_UnimplementedException {
      try {
         // Only the full name is encoded; no parameter bytes are passed, so salt and iteration
         // count are not in the output.
         return AlgorithmID.derEncodeAlgID(this.getFullName(), 15, (byte[])null, 0, 0);
      } catch (ASN_Exception e) {
         throw new JSAFE_UnimplementedException("Could not DER encode algorithm, no supported OID for this transformation.");
      }
   }

   public boolean isPbe() {
      return this.isPbe;
   }

   public byte[] getSalt() {
      // A PBE ID with no salt set returns null, while a plain ID returns an empty array.
      return !this.isPbe?new byte[0]:AlgParamReader.getBytesOrDefault(this.params, "salt", (byte[])null);
   }

   public int[] getIterationAndKeyBits() {
      if(this.isPbe && this.params != null) {
         int iterations = AlgParamReader.getIntOrDefault(this.params, "iterCount", 0);
         int keyBits = AlgParamReader.getIntOrDefault(this.params, "keyBitsSpecified", -1);
         // Example: iterCount 1000 without keyBitsSpecified gives {1000}; adding key bits 128
         // gives {1000, 128}; a missing iterCount reads as 0.
         return keyBits == -1?new int[]{iterations}:new int[]{iterations, keyBits};
      } else {
         return new int[0];
      }
   }

   public String getDigestName() {
      // PBE names have one extra leading segment: for segments {a, b, c}, a PBE ID reports c as
      // digest and b as cipher, a plain ID b and a.
      return this.isPbe?this.names[2]:this.names[1];
   }

   public String getCipherName() {
      return this.isPbe?this.names[1]:this.names[0];
   }
}
