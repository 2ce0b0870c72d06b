/*
 * Describes a signature algorithm built either from a name such as digest/key type/padding or from
 * a BER-encoded AlgorithmIdentifier. It reads the digest from names[0], the key type from names[1]
 * and the padding from names[2]; for PSS it also reads the MGF and MGF digest from names[3] and
 * names[4]. Options such as blinding, salt and salt length live in the shared params object, and
 * the getters return defaults when they are unset. encodeParams picks the RSA, DSA or EC encoder
 * by key type. For RSA-PSS, buildPssContainers defines one container layout that both the decoding
 * in parsePssParams and the encoding in encodePssParams rely on.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OIDList;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class SignatureScheme extends AbstractAlgorithm {
   private static final int DEFAULT_BLINDING = 2;
   private static final String DEFAULT_DIGEST = "SHA1";
   private final boolean isRsa;
   private final boolean isPss;
   private static final int kindIndex = 4;
   private static final int pssTagCount = 11;
   private static final String noSaltMessage = "This padding scheme does not support the use of a salt.";

   /**
    * isPss needs both an RSA key type and a third part whose padding is PKCS1V2PSS; every salt
    * method checks it.
    */
   private SignatureScheme(String[] parts, String name, AlgInputParams params) {
      super(parts, name, params);
      this.isRsa = AlgMatcher.matches(parts[1], "RSA") || AlgMatcher.matches(parts[1], "X931RSA");
      this.isPss = this.isRsa && parts.length >= 3 && AlgMatcher.matches(parts[2], "PKCS1V2PSS");
   }

   public static SignatureScheme create(CryptoModule module, String algorithm) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
      // Any default padding is added before parsing, so parts[2] is expected to hold a padding
      // name for RSA.
      String padded = AlgorithmNames.appendDefaultPadding(algorithm);
      String[] parts = AlgNameParser.parse(padded);
      AlgInputParams params = module.newAlgInputParams();
      String name = AlgorithmNames.buildSignatureName(parts, params);
      return new SignatureScheme(parts, name, params);
   }

   public static SignatureScheme fromEncoding(CryptoModule module, byte[] encoding, int offset) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
      EncodedContainer paramsContainer = new EncodedContainer(130816);
      AlgInputParams params = module.newAlgInputParams();

      String name;
      try {
         name = AlgorithmID.berDecodeAlgID(encoding, offset, 1, paramsContainer);
      } catch (ASN_Exception e) {
         throw new JSAFE_UnimplementedException("Could not read BER data. (" + e.getMessage() + ")");
      }

      // For RSA-PSS the bare name is replaced by one rebuilt from the encoded parameters, so the
      // digest and MGF choices reach the parts.
      name = name.equals("RSA/PKCS1V2PSS") ? parsePssParams(paramsContainer.data, paramsContainer.dataOffset) : name;
      String[] parts = AlgNameParser.parse(name);
      name = AlgorithmNames.buildSignatureName(parts, params);
      return new SignatureScheme(parts, name, params);
   }

   private static String parsePssParams(byte[] encoding, int offset) throws JSAFE_UnimplementedException {
      try {
         ASN1Container[] containers = buildPssContainers((String)null, (String)null, (String)null, 0, 0, 0);
         ASN1.berDecode(encoding, offset, containers);
         String scheme = "RSA/PKCS1V2PSS";
         String result;
         // Reads the digest, then the trailer, then the MGF from fixed slots: 1 and 2 for the
         // digest, 5, 6 and 8 for the MGF, and 13 for the trailer.
         if (containers[1].dataPresent) {
            result = ((OIDContainer)containers[2]).transformation;
            result = result.concat("/");
         } else {
            result = "SHA1/";
         }

         result = result + scheme;
         // A missing trailer or a trailer of 1 gives suffix -1; any other value gives -2.
         if (containers[13].dataPresent && ((IntegerContainer)containers[13]).getValueAsInt() != 1) {
            result = result + "-2";
         } else {
            result = result + "-1";
         }

         if (containers[5].dataPresent) {
            result = result + "/" + ((OIDContainer)containers[6]).transformation;
            result = result + "/" + ((OIDContainer)containers[8]).transformation;
         } else {
            // When all fields are absent, the result is SHA1/RSA/PKCS1V2PSS-1/MGF1/SHA1.
            result = result + "/MGF1/" + "SHA1";
         }

         return result;
      } catch (ASN_Exception e) {
         throw new JSAFE_UnimplementedException("Invalid RSA PSS parameter BER encoding. (" + e.getMessage() + ")");
      }
   }

   private static boolean oidMatches(String oidName, String transformation, int oidType) {
      // Maps the OID name to its bytes and back, and succeeds only if the round trip gives this
      // algorithm's full name.
      byte[] oid = OIDList.getOID(oidName, oidType);
      return transformation.equals(OIDList.getTrans(oid, 0, oid.length, oidType));
   }

   private byte[] encodeEcAlgId(String oidName, ECParams ecParams, boolean withParams) throws ASN_Exception, JSAFE_UnimplementedException {
      // A null OID name means the algorithm's own full name is encoded; any other name must
      // resolve to that same algorithm.
      if (oidName == null) {
         oidName = this.getFullName();
      } else if (!oidMatches(oidName, this.getFullName(), 1)) {
         throw new JSAFE_UnimplementedException("DER for " + oidName + " with " + this.getFullName() + " unknown");
      }

      byte[] encoded = DomainParamsCodec.encodeEcParams(ecParams);
      return AlgorithmID.derEncodeAlgID(oidName, 1, encoded, 0, encoded == null ? 0 : encoded.length, withParams);
   }

   private byte[] encodeDsaAlgId(String oidName, PQGParams pqgParams, boolean withParams) throws ASN_Exception, JSAFE_UnimplementedException {
      String algName = oidName == null ? this.getFullName() : oidName;
      if (oidName != null && !oidMatches(oidName, this.getFullName(), 1)) {
         throw new JSAFE_UnimplementedException("DER for " + oidName + " with " + this.getFullName() + " unknown");
      }

      byte[] encoded;
      if (pqgParams != null) {
         // Only the DSAWithSHA1X957 OID name selects the X957 parameter variant.
         String variant = oidName != null && oidName.equals("DSAWithSHA1X957") ? "DSAX957" : null;
         encoded = DomainParamsCodec.encodeDsaParamsBer(variant, pqgParams.getP().toOctetString(), pqgParams.getQ().toOctetString(), pqgParams.getG().toOctetString());
      } else {
         // Without domain parameters the AlgorithmIdentifier is encoded with no parameter bytes.
         encoded = null;
      }

      return AlgorithmID.derEncodeAlgID(algName, 1, encoded, 0, encoded == null ? 0 : encoded.length, withParams);
   }

   public static byte[] encodePssParams(String digest, String mgf, String mgfDigest, int saltLength, int defaultSaltLength, int trailerField) throws JSAFE_UnimplementedException {
      try {
         return ASN1.derEncode(buildPssContainers(digest, mgf, mgfDigest, saltLength, defaultSaltLength, trailerField));
      } catch (ASN_Exception e) {
         throw new JSAFE_UnimplementedException("Could not DER encode the PSS AlgID parameters.(" + e.getMessage() + ")");
      }
   }

   private byte[] encodeRsaAlgId(String oidName) throws ASN_Exception, JSAFE_UnimplementedException {
      String algName = this.getFullName();
      byte[] encoded = null;
      // Only PSS carries parameters here; the salt length defaults to the digest length, so an
      // unset salt length is left out of the encoding.
      if (this.getPaddingName().equals("PKCS1V2PSS")) {
         algName = "RSA/PKCS1V2PSS";
         encoded = encodePssParams(this.getTransformation(), this.names[3], this.names[4], this.getSaltLength(), DigestUtil.digestLength(this.getTransformation()), this.getTfOption());
      }

      if (oidName == null) {
         oidName = algName;
      } else if (!oidMatches(oidName, algName, 1)) {
         throw new JSAFE_UnimplementedException("DER for " + oidName + " with " + this.getTransformation() + " unknown");
      }

      // The withParams flag is always true for RSA; the caller's choice is not passed through.
      return AlgorithmID.derEncodeAlgID(oidName, 1, encoded, 0, encoded == null ? 0 : encoded.length, true);
   }

   /**
    * The order of this array is the contract parsePssParams indexes into: 0 is the outer sequence,
    * 1 to 4 the digest, 5 to 11 the MGF with its digest, 12 the salt, 13 the trailer and 14 the
    * end.
    */
   private static ASN1Container[] buildPssContainers(String digest, String mgf, String mgfDigest, int saltLength, int defaultSaltLength, int trailerField) throws ASN_Exception {
      EndContainer end = new EndContainer();
      SequenceContainer pssSequence = new SequenceContainer(0, true, 0);
      // Fields equal to their defaults are marked absent so DER omits them. These are a SHA1
      // digest, trailer field 1, and a salt that is either not positive or equal to the default.
      // The MGF sequence is emitted when either the MGF or its digest differs from MGF1 or
      // SHA1 respectively.
      boolean present = digest != null && !digest.equals("SHA1");
      SequenceContainer digestSequence = new SequenceContainer(10616832, present, 0);
      OIDContainer digestOid = new OIDContainer(0, true, 0, digest, 11);
      EncodedContainer digestParams = new EncodedContainer(130816, true, 5, (byte[])null, 0, 0);
      if (mgf != null && mgfDigest != null && (!mgf.equals("MGF1") || !mgfDigest.equals("SHA1"))) {
         present = true;
      } else {
         present = false;
      }

      SequenceContainer mgfSequence = new SequenceContainer(10616833, present, 0);
      OIDContainer mgfOid = new OIDContainer(0, true, 0, mgf, 13);
      SequenceContainer mgfDigestSequence = new SequenceContainer(0, true, 0);
      OIDContainer mgfDigestOid = new OIDContainer(0, true, 0, mgfDigest, 12);
      EncodedContainer mgfDigestParams = new EncodedContainer(130816, true, 5, (byte[])null, 0, 0);
      // For example, a salt length equal to the digest length is left out, and so is 0.
      present = saltLength > 0 && saltLength != defaultSaltLength;
      IntegerContainer saltContainer = new IntegerContainer(10616834, present, 5, saltLength);
      present = trailerField != 1;
      IntegerContainer trailerContainer = new IntegerContainer(10616835, present, 5, trailerField);
      return new ASN1Container[]{pssSequence, digestSequence, digestOid, digestParams, end, mgfSequence, mgfOid, mgfDigestSequence, mgfDigestOid, mgfDigestParams, end, end, saltContainer, trailerContainer, end};
   }

   private int getTfOption() {
      return AlgParamReader.getIntOrDefault(this.params, "tfOption", 1);
   }

   public int maxMessageLength(int keyLength) {
      if (this.isRsa && this.getTransformation().equals("NoDigest")) {
         if (this.getPaddingName().equals("PKCS1Block01Pad")) {
            // For raw RSA with no digest, PKCS1Block01Pad reserves 11 bytes, so a key length of
            // 256 allows 245.
            return keyLength - 11;
         }

         if (this.getPaddingName().equals("X931Pad")) {
            return keyLength - 4;
         }
      }

      // -1 means no limit applies for this combination.
      return -1;
   }

   public void setSalt(byte[] salt) throws JSAFE_UnimplementedException {
      if (!this.isPss) {
         throw new JSAFE_UnimplementedException("This padding scheme does not support the use of a salt.");
      } else {
         // userSpecified marks the salt as explicitly set; the salt length is taken from the
         // array, so a null salt fails at salt.length.
         this.params.set("userSpecified", Boolean.TRUE);
         this.params.set("salt", ArrayCopier.copy(salt));
         this.params.set("saltLen", salt.length);
      }
   }

   public boolean matchesKeyType(String keyType) {
      // X931RSA is treated as RSA and ECDSA as EC before comparing.
      String normalized = this.getKeyType().equals("X931RSA") ? "RSA" : (this.getKeyType().equals("ECDSA") ? "EC" : this.getKeyType());
      return normalized.equals(keyType);
   }

   public byte[] encodeParams(String oidName, DomainParams domainParams, boolean withParams) throws JSAFE_UnimplementedException {
      try {
         if (this.isRsa) {
            return this.encodeRsaAlgId(oidName);
         } else if (this.getKeyType().equals("DSA")) {
            // domainParams must match the key type: PQGParams for DSA and ECParams for ECDSA; a
            // mismatch fails with a ClassCastException.
            return this.encodeDsaAlgId(oidName, (PQGParams)domainParams, withParams);
         } else {
            // Key types other than RSA, DSA and ECDSA produce null rather than an exception.
            return this.getKeyType().equals("ECDSA") ? this.encodeEcAlgId(oidName, (ECParams)domainParams, withParams) : null;
         }
      } catch (ASN_Exception e) {
         throw new JSAFE_UnimplementedException("DER for " + this.getFullName() + " could not be generated.");
      } catch (InvalidAlgorithmParameterException e) {
         throw new JSAFE_UnimplementedException("DER for " + this.getFullName() + " could not be generated.");
      }
   }

   public void setBlinding(int blinding) {
      // Values outside 0 to 2, or a non-RSA scheme, are ignored without error.
      if (this.isRsa && blinding >= 0 && blinding <= 2) {
         this.params.set("blinding", blinding);
      }

   }

   public void setSaltLength(int saltLength) throws JSAFE_UnimplementedException {
      if (!this.isPss) {
         throw new JSAFE_UnimplementedException("This padding scheme does not support the use of a salt.");
      } else {
         if (saltLength < 0) {
            // A negative salt length is clamped to 0.
            saltLength = 0;
         }

         this.params.set("userSpecified", Boolean.TRUE);
         this.params.set("saltLen", saltLength);
      }
   }

   @Override
   public byte[] getEncoded() throws JSAFE_UnimplementedException {
      throw new JSAFE_UnimplementedException();
   }

   public String getKeyType() {
      return this.names[1];
   }

   public boolean isEcOrDsa() {
      return "ECDSA".equals(this.names[1]) || "DSA".equals(this.names[1]);
   }

   public String getPaddingName() {
      return AlgNameParser.split(this.names[2], "-")[0];
   }

   public String getTransformation() {
      return this.names[0];
   }

   public int getBlinding() {
      // Unset RSA blinding reads as 2, and non-RSA schemes always report 0.
      return this.isRsa ? AlgParamReader.getIntOrDefault(this.params, "blinding", 2) : 0;
   }

   public void resetBlinding() {
      // Puts blinding back to the same default that getBlinding reports when it is unset.
      this.params.set("blinding", this.isRsa ? 2 : 0);
   }

   public byte[] getSalt() throws JSAFE_UnimplementedException {
      if (!this.isPss) {
         throw new JSAFE_UnimplementedException("This padding scheme does not support the use of a salt.");
      } else {
         return AlgParamReader.getBytesOrDefault(this.params, "salt", (byte[])null);
      }
   }

   public int getSaltLength() throws JSAFE_UnimplementedException {
      if (!this.isPss) {
         throw new JSAFE_UnimplementedException("This padding scheme does not support the use of a salt.");
      } else {
         // Without an explicit setting, the salt length equals the digest's length.
         return AlgParamReader.getIntOrDefault(this.params, "saltLen", DigestUtil.digestLength(this.getTransformation()));
      }
   }

   public int getDefaultSaltLength() {
      return 3;
   }

   public boolean isNoDigest() {
      // True only for non-RSA schemes whose digest part is NoDigest.
      return AlgMatcher.matches(this.names[0], "NoDigest") && !this.isRsa;
   }
}
