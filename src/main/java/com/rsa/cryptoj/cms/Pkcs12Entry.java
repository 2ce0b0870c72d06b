/*
 * Key entry of a PKCS#12 store: alias, encoded key, optional certificate chain, and the PBE
 * algorithm and parameters for the key. Creation date and key identifier are tied together. An
 * entry built with a date gets the identifier "Time " plus the date in milliseconds, and an entry
 * built from identifier bytes recovers its date from that same form. At most one of pbeParams and
 * pbes2Params is set, since each setter clears the other, and getParams returns whichever is
 * present.
 */
package com.rsa.cryptoj.cms;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.Date;

class Pkcs12Entry implements KeyStoreEntry {
   private static final String TIME_PREFIX = "Time ";
   private Pkcs12PbeParams pbeParams;
   private Pbes2Params pbes2Params;
   private AlgorithmOid algorithm;
   private String alias;
   private KeyIdentifier keyId;
   private byte[] encodedKey;
   private Certificate[] chain;
   private Date date;

   /**
    * Declares UnsupportedEncodingException only because the identifier is encoded by the charset
    * name UTF8.
    */
   Pkcs12Entry(String alias, byte[] encodedKey, Date date, Certificate[] chain) throws UnsupportedEncodingException {
      this(alias, encodedKey, chain);
      this.setDate(date);
   }

   Pkcs12Entry(String alias, byte[] encodedKey, byte[] keyId) {
      this(alias, encodedKey, keyId, (Certificate[])null);
   }

   Pkcs12Entry(String alias, byte[] encodedKey, byte[] keyId, Certificate[] chain) {
      this(alias, encodedKey, chain);
      this.setKeyIdFromBytes(keyId);
   }

   /**
    * The chain is cloned on the way in and out, so callers cannot reorder it; the key bytes are
    * stored as given.
    */
   private Pkcs12Entry(String alias, byte[] key, Certificate[] chain) {
      this.alias = alias;
      this.encodedKey = key;
      if(chain != null) {
         this.chain = (Certificate[])chain.clone();
      }

   }

   private void setDate(Date date) throws UnsupportedEncodingException {
      this.date = date;
      // For example, a date with getTime() 1000 gives identifier bytes for "Time 1000".
      String keyIdString = "Time " + this.date.getTime();
      byte[] keyIdBytes = keyIdString.getBytes("UTF8");
      this.keyId = new KeyIdentifier(keyIdBytes);
   }

   private void setKeyIdFromBytes(byte[] keyIdBytes) {
      // A null argument leaves the entry with no key identifier and the current time as the date.
      if(keyIdBytes == null) {
         this.keyId = null;
         this.date = new Date();
         return;
      }

      // "Time 1000" yields Date(1000). "Time x", or bytes without the prefix, fall back to the
      // current time, but the bytes are still kept as the identifier.
      try {
         String e = new String(keyIdBytes, "UTF8");
         if(e.startsWith("Time ")) {
            String ne = e.substring("Time ".length());
            this.date = new Date(Long.parseLong(ne));
         } else {
            this.date = new Date();
         }
      } catch (NumberFormatException ex) {
         this.date = new Date();
      } catch (UnsupportedEncodingException ex) {
         this.date = new Date();
      }

      this.keyId = new KeyIdentifier(keyIdBytes);
   }

   private void setPbeParamsFromEncoding(byte[] paramsBytes) {
      Asn1Node2 node = Asn1Builder.decode("pkcs-12PbeParams", paramsBytes, 0);
      this.setPbeParams(new Pkcs12PbeParams(node));
   }

   private void setPbes2ParamsFromEncoding(byte[] paramsBytes) {
      this.setPbes2Params(new Pbes2Params(paramsBytes));
   }

   @Override
   public Date getDate() {
      return (Date)this.date.clone();
   }

   public void setPbes2Params(Pbes2Params params) {
      this.pbeParams = null;
      this.pbes2Params = params;
   }

   public void setPbeParams(Pkcs12PbeParams params) {
      this.pbeParams = params;
      this.pbes2Params = null;
   }

   /**
    * The OID decides the decoding: PBES2 goes to Pbes2Params, and every other OID is read as
    * pkcs-12PbeParams. Missing parameters raise Asn1Exception after the algorithm field has
    * already been set.
    */
   void setParamsFrom(AlgorithmIdentifier algId) {
      this.algorithm = algId.getAlgorithmOid();
      byte[] params = algId.getParameters();
      if(params == null) {
         throw new Asn1Exception("Input key does not contain PBE parameters.");
      } else {
         if(this.algorithm.equals(AlgorithmOid.PBES2)) {
            this.setPbes2ParamsFromEncoding(params);
         } else {
            this.setPbeParamsFromEncoding(params);
         }

      }
   }

   /**
    * A non-null IV selects PBES2 parameters and a null IV selects the PKCS#12 form; the algorithm
    * argument is stored as given and is not checked against that choice.
    */
   void setParams(AlgorithmOid algorithm, byte[] salt, int iterations, byte[] iv) {
      this.algorithm = algorithm;
      if(iv == null) {
         this.setPbeParams(new Pkcs12PbeParams(salt, iterations));
      } else {
         this.setPbes2Params(new Pbes2Params(salt, iterations, iv));
      }

   }

   /**
    * Appends by copying into an array one longer; for example, a two-certificate chain becomes
    * three with the new one last, so getCertificate keeps returning the same first element.
    */
   void addCertificate(Certificate cert) {
      if(this.chain == null) {
         this.chain = new Certificate[0];
      }

      Certificate[] newChain = new Certificate[this.chain.length + 1];
      System.arraycopy(this.chain, 0, newChain, 0, this.chain.length);
      newChain[this.chain.length] = cert;
      this.chain = newChain;
   }

   public void setEncodedKey(byte[] key) {
      this.encodedKey = key;
   }

   @Override
   public KeyIdentifier getKeyId() {
      return this.keyId;
   }

   @Override
   public String getAlias() {
      return this.alias;
   }

   Certificate getCertificate() {
      return this.chain != null && this.chain.length != 0?this.chain[0]:null;
   }

   Certificate[] getCertificateChain() {
      return this.chain == null?null:(Certificate[])this.chain.clone();
   }

   byte[] getEncodedKey() {
      return this.encodedKey;
   }

   PbeParams getParams() {
      // PBES2 parameters take precedence; otherwise the PKCS#12 parameters are returned, or null
      // if neither has been set.
      return (PbeParams)(this.pbes2Params != null?this.pbes2Params:this.pbeParams);
   }

   AlgorithmOid getAlgorithm() {
      return this.algorithm;
   }
}
