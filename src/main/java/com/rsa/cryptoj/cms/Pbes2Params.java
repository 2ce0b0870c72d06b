/*
 * Parses or builds PBES2 parameters: a PBKDF2 key derivation (salt, iteration count, optional key
 * length and PRF) plus an encryption scheme whose parameters carry the IV. Salt and iteration
 * count live in a nested Pkcs12PbeParams, so both parameter kinds expose them the same way. Fields
 * absent from the encoding keep their defaults: key length -1, PRF PBKDF2WithSHA1, cipher
 * DES_EDE/CBC/PKCS5PADDING.
 */
package com.rsa.cryptoj.cms;

final class Pbes2Params implements PbeParams {
   private String prfName;
   private String cipherName;
   private Pkcs12PbeParams params;
   private int keyLength;
   private final byte[] iv;

   /**
    * Expects the DER of PBES2-params itself, that is, the parameters of a PBES2
    * AlgorithmIdentifier, not the outer identifier that encode returns.
    */
   Pbes2Params(byte[] encodedParams) {
      this.keyLength = -1;
      this.prfName = "PBKDF2WithSHA1";
      this.cipherName = "DES_EDE/CBC/PKCS5PADDING";
      Asn1Node2 params = Asn1Builder.decode("PBES2-params", encodedParams, 0);
      byte[] kdfParamsBytes = (new AlgorithmIdentifier(params.get("keyDerivationFunc"))).getParameters();
      Asn1Node2 kdfParams = Asn1Builder.decode("PBKDF2-Params", kdfParamsBytes, 0);
      // PBKDF2-Params names its count "iterationCount", so that field name is passed instead of
      // the default "iterations".
      this.params = new Pkcs12PbeParams(kdfParams, "iterationCount");
      Asn1Integer keyLengthRecord = (Asn1Integer)kdfParams.get("keyLength");
      if(keyLengthRecord != null) {
         this.keyLength = keyLengthRecord.intValue();
      }

      Asn1Node2 prf = kdfParams.get("prf");
      if(prf != null) {
         AlgorithmIdentifier prfId = new AlgorithmIdentifier(prf);
         this.prfName = this.prfNameFor(prfId.getAlgorithmName());
      }

      AlgorithmIdentifier encScheme = new AlgorithmIdentifier(params.get("encryptionScheme"));
      // The encryption scheme's parameters must decode as an OCTET STRING, and its octets become
      // the IV.
      this.iv = ((Asn1OctetString)Asn1Builder.decode(Asn1Tag.OCTET_STRING, encScheme.getParameters(), 0)).getOctets();
      this.cipherName = encScheme.getAlgorithmName();
   }

   Pbes2Params(byte[] salt, int iterationCount, byte[] iv) {
      this.keyLength = -1;
      this.prfName = "PBKDF2WithSHA1";
      this.cipherName = "DES_EDE/CBC/PKCS5PADDING";
      this.params = new Pkcs12PbeParams(salt, iterationCount);
      this.iv = iv;
   }

   /**
    * Builds the full AlgorithmIdentifier with the PBES2 OID around PBES2-params. It uses a PBKDF2
    * derivation with no key length or PRF, and DES_EDE3_CBC with the given IV. Decoding its
    * parameters again therefore gives key length -1 and PBKDF2WithSHA1.
    */
   public static Asn1Node2 encode(byte[] salt, int iterationCount, byte[] iv) {
      Asn1OctetString saltOs = new Asn1OctetString(salt);
      Asn1Node2 kdfParams = Asn1Builder.build("PBKDF2-Params", new Object[]{saltOs, Integer.valueOf(iterationCount), null, null});
      Asn1Node2 kdfId = Asn1Builder.build("AlgorithmIdentifier", new Object[]{AlgorithmOid.PBKDF2.getEncoded(), kdfParams});
      Object ivOs = Asn1Builder.build((Asn1Type)Asn1Tag.OCTET_STRING, (Object)iv);
      Asn1Node2 encryptionScheme = Asn1Builder.build("AlgorithmIdentifier", new Object[]{AlgorithmOid.DES_EDE3_CBC.getEncoded(), ivOs});
      Asn1Node2 result = Asn1Builder.build("PBES2-params", new Object[]{kdfId, encryptionScheme});
      result = Asn1Builder.build("AlgorithmIdentifier", new Object[]{AlgorithmOid.PBES2.getEncoded(), result});
      return result;
   }

   /**
    * Matches the HMAC name case-insensitively; for example "hmacsha384" yields PBKDF2WithSHA384,
    * while any unlisted name, HMACSHA1 included, falls back to PBKDF2WithSHA1.
    */
   private String prfNameFor(String algorithmName) {
      String prfName;
      if(algorithmName.equalsIgnoreCase("HMACSHA256")) {
         prfName = "PBKDF2WithSHA256";
      } else if(algorithmName.equalsIgnoreCase("HMACSHA224")) {
         prfName = "PBKDF2WithSHA224";
      } else if(algorithmName.equalsIgnoreCase("HMACSHA384")) {
         prfName = "PBKDF2WithSHA384";
      } else if(algorithmName.equalsIgnoreCase("HMACSHA512")) {
         prfName = "PBKDF2WithSHA512";
      } else {
         prfName = "PBKDF2WithSHA1";
      }

      return prfName;
   }

   @Override
   public byte[] getSalt() {
      return this.params.getSalt();
   }

   @Override
   public int getIterationCount() {
      return this.params.getIterationCount();
   }

   @Override
   public byte[] getIv() {
      return this.iv;
   }

   @Override
   public String getPrfAlgorithm() {
      return this.prfName;
   }

   public int getKeyLength() {
      return this.keyLength;
   }

   public String getCipherName() {
      return this.cipherName;
   }
}
