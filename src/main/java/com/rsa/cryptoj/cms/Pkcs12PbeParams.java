/*
 * Salt and iteration count for the PKCS#12 password-based scheme, read from a decoded ASN.1 node
 * or given directly. Pbes2Params reuses it for the PBKDF2 salt and count. It carries no IV, and
 * its PRF name is always PBKDF2WithSHA1.
 */
package com.rsa.cryptoj.cms;

final class Pkcs12PbeParams implements PbeParams {
   private final byte[] salt;
   private final int iterations;

   Pkcs12PbeParams(Asn1Node2 params) {
      this(params, "iterations");
   }

   /**
    * iterationsKey names the count field: "iterations" for pkcs-12PbeParams and "iterationCount"
    * for PBKDF2-Params.
    */
   Pkcs12PbeParams(Asn1Node2 params, String iterationsKey) {
      this.salt = ((Asn1OctetString)params.get("salt")).getOctets();
      Asn1Integer iterationsRecord = (Asn1Integer)params.get(iterationsKey);
      this.iterations = iterationsRecord.intValue();
   }

   Pkcs12PbeParams(byte[] salt, int iterations) {
      this.salt = salt;
      this.iterations = iterations;
   }

   /**
    * Wraps the salt and count in an AlgorithmIdentifier carrying the PKCS#12 PBE OID.
    */
   public static Asn1Node2 encode(byte[] salt, int iterations) {
      Object[] obj = new Object[]{salt, Integer.valueOf(iterations)};
      Asn1Node2 params = Asn1Builder.build("pkcs-12PbeParams", obj);
      Asn1Node2 result = Asn1Builder.build("AlgorithmIdentifier", new Object[]{AlgorithmOid.PKCS12_PBE.getEncoded(), params});
      return result;
   }

   @Override
   public byte[] getSalt() {
      return this.salt;
   }

   @Override
   public int getIterationCount() {
      return this.iterations;
   }

   @Override
   public byte[] getIv() {
      return null;
   }

   @Override
   public String getPrfAlgorithm() {
      return "PBKDF2WithSHA1";
   }
}
