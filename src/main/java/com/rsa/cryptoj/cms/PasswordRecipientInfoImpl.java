/*
 * Wraps a content-encryption key under a key derived from a password with PBKDF2, encodes it as a
 * CMS password recipient, and later parses and unwraps such a recipient. One constructor parses an
 * encoded recipient and fills the derivation and key-wrap fields that extractKeyData,
 * decryptWithPassword and decryptWithSecretKey use. The other constructor takes a password and a
 * PRF name; createRecipientInfo then calls deriveAndWrapKey and padKeyForWrap and encodes the
 * result together with the salt that call generated. The wrap encrypts the padded key twice in CBC
 * mode, and unwrapContentKey reverses both passes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.PasswordRecipientInfo;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances serve one of two roles. Ones parsed from an encoding use decodedSalt, iterationCount,
 * keyLength and prfAlgorithm. Ones built from a password use salt, iterations, prfId, prfName and
 * passwordChars.
 */
public class PasswordRecipientInfoImpl implements RecipientInfo2, PasswordRecipientInfo {
   public static final String PBKDF2_SHA256_NAME = "PBKDF2withSHA256";
   // "PBKDF2-Params";
   private static final String PBKDF2_PARAMS_NAME = "PBKDF2-Params";
   // "CBC";
   private static final String CBC_MODE = "CBC";
   // "NoPadding";
   private static final String NO_PADDING = "NoPadding";
   /**
    * Iteration count used unless the password constructor is given another; the parsing
    * constructor reads iterationCount from the encoding instead.
    */
   public static final int DEFAULT_ITERATIONS = 100000;
   // "PBKDF2withSHA512";
   private static final String PBKDF2_SHA512_NAME = "PBKDF2withSHA512";
   // "PBKDF2withSHA384";
   private static final String PBKDF2_SHA384_NAME = "PBKDF2withSHA384";
   // "PBKDF2withSHA256";
   private static final String PBKDF2_SHA256_ALT_NAME = "PBKDF2withSHA256";
   // "PBKDF2withSHA224";
   private static final String PBKDF2_SHA224_NAME = "PBKDF2withSHA224";
   // "PBKDF2withSHA1";
   private static final String PBKDF2_SHA1_NAME = "PBKDF2withSHA1";
   // "PBKDF2withSHA512-224";
   private static final String PBKDF2_SHA512_224_NAME = "PBKDF2withSHA512-224";
   // "PBKDF2withSHA512-256";
   private static final String PBKDF2_SHA512_256_NAME = "PBKDF2withSHA512-256";
   // "SHA1";
   private static final String SHA1_NAME = "SHA1";
   // "AlgorithmIdentifier"
   private static final String ALGORITHM_IDENTIFIER_NAME = "AlgorithmIdentifier";
   /**
    * Derived key length in bits, converted from the byte count in the parsed PBKDF2 parameters; it
    * stays 0 when the encoding omits it, which decryptWithPassword treats as unknown for RC2.
    */
   private int keyLength;
   /**
    * Factory name assembled by parsePbkdf2Params from the derivation algorithm name, "With" and
    * the PRF name; only decryptWithPassword reads it.
    */
   private String prfAlgorithm;
   private int iterationCount;
   /**
    * Salt read from a parsed encoding, whereas salt below is generated fresh for each wrap.
    */
   private byte[] decodedSalt;
   /**
    * Set by deriveAndWrapKey and read by encodePbkdf2Params, so it stays null until a key has been
    * wrapped.
    */
   private byte[] salt;
   private final String recipientInfoType = "PasswordRecipientInfo";
   private int iterations = DEFAULT_ITERATIONS;
   /**
    * PRF AlgorithmIdentifier written into the PBKDF2 parameters; it is null for SHA1, which leaves
    * the PRF out of the encoding.
    */
   private Asn1Node2 prfId;
   /**
    * Factory name used to derive the wrapping key when creating a recipient; setPrfAlgorithm keeps
    * it in step with prfId.
    */
   private String prfName;
   private FipsContextState provider;
   /**
    * True when the parsed encoding has no [0] key derivation element, so only a supplied key
    * encryption key can unwrap.
    */
   private boolean keyEncryptionKeyMissing;
   /**
    * Cipher taken from the AlgorithmIdentifier nested inside the keyEncryptionAlgorithm
    * parameters; keyWrapParams holds that identifier's decoded parameters, which give the IV for
    * the inner unwrap pass.
    */
   private CipherParams.CipherInfo keyWrapAlgorithm;
   private AlgorithmParameterSpec keyWrapParams;
   /**
    * Wrapped key bytes from the parsed encoding; unwrapContentKey needs at least two whole cipher
    * blocks of them.
    */
   private byte[] encryptedKey;
   private static final int SALT_LENGTH = 16;
   private static final Asn1NullParameters NULL_PARAMS = new Asn1NullParameters();
   private static final Asn1Node2 DEFAULT_PRF_ID;

   static {
      // HMAC-SHA512 identifier with NULL parameters, the PRF that both constructors start from.
      DEFAULT_PRF_ID = Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
         new Object[] { AlgorithmOid.HMAC_SHA512_OID.toObjectIdentifier(), NULL_PARAMS });
   }

   /**
    * Outer key encryption algorithm written by createRecipientInfo; its parameters carry the inner
    * cipher's AlgorithmIdentifier.
    */
   private static final AlgorithmOid PWRI_KEK_OID = new AlgorithmOid("1.2.840.113549.1.9.16.3.9");
   private char[] passwordChars;

   public PasswordRecipientInfoImpl(Asn1Node2 recipientInfo, FipsContextState ctxState)
         throws CMSException {
      // Creation defaults are set here too, though decryption uses prfAlgorithm from parsing
      // instead.
      this.prfId = DEFAULT_PRF_ID;
      this.prfName = PBKDF2_SHA512_NAME;

      provider = ctxState;

      // The optional [0] element holds the key derivation AlgorithmIdentifier.
      Asn1Node2 temp = recipientInfo.findChild(Asn1Builder.contextTag(0));
      if (temp != null) {
         parsePbkdf2Params(temp);
      } else {
         keyEncryptionKeyMissing = true;
      }

      // The keyEncryptionAlgorithm's parameters are themselves an encoded AlgorithmIdentifier.
      // Parsing them again exposes the inner cipher OID and its parameters, which choose the
      // cipher and the IV used for unwrapping.
      temp = recipientInfo.getField("keyEncryptionAlgorithm");
      Asn1Node2 node = Asn1Builder.parse(ALGORITHM_IDENTIFIER_NAME,
         new AlgorithmIdentifier(temp).getParameterBytes());
      AlgorithmIdentifier encryptionAlgID = new AlgorithmIdentifier(node);
      ObjectIdentifier oid = encryptionAlgID.getOid();
      keyWrapAlgorithm = CipherParams.getCipherByOid(oid);
      keyWrapParams = keyWrapAlgorithm.decodeParamSpec(null,
         encryptionAlgID.getParameterBytes());
      Asn1OctetString encKey =
         (Asn1OctetString) recipientInfo.getField("encryptedKey");
      if (encKey == null) {
         throw new CMSException("The encryption key is not part of the " +
                                "PasswordRecipientInfoInternal ASN1Value " +
                                "passed in as input");
      }

      encryptedKey = encKey.getBytes();
   }

   /**
    * Requires a non-empty password and a non-null PRF name, else CMSException. An unrecognised PRF
    * name throws IllegalArgumentException from setPrfAlgorithm, and the iteration count is stored
    * as given.
    */
   public PasswordRecipientInfoImpl(char[] pwd, String prfAlg, int iteration)
         throws CMSException {
      prfId = DEFAULT_PRF_ID;
      prfName = PBKDF2_SHA512_NAME;

      checkArguments(pwd, prfAlg);
      passwordChars = ArrayCopier.cloneChars(pwd);
      setPrfAlgorithm(prfAlg);
      iterations = iteration;
   }

   /**
    * Builds the sequence of salt, iteration count, an omitted key length and the PRF identifier;
    * it must run after deriveAndWrapKey has set salt.
    */
   private Asn1Node2 encodePbkdf2Params() {
      return Asn1Builder.build(PBKDF2_PARAMS_NAME,
         new Object[] { new Asn1OctetString(salt),
                        new Asn1Integer(iterations), null, prfId });
   }

   /**
    * Rejects any derivation algorithm whose registered name does not start with PBKDF2, ignoring
    * case. It then encodes the parameters element again and parses it as PBKDF2 parameters.
    */
   private void parsePbkdf2Params(Asn1Node2 DERValue) throws CMSException {
      ObjectIdentifier algID =
         (ObjectIdentifier) DERValue.getField("algorithm");
      String algName =
         AlgorithmOids.nameOf(new AlgorithmOid(algID), null);
      if (algName == null || !algName.toUpperCase().startsWith("PBKDF2")) {
         throw new CMSException("The algorithm " + algName + " is not " +
                                "supported. Only PBKDF2 algorithm " +
                                "supported.");
      }

      Asn1Node2 temp = DERValue.getElement(1);
      if (temp == null) {
         throw new CMSException("The parameters component of Derivation " +
                                "Algorithm Identifier not found");
      }

      Asn1Node2 node = Asn1Builder.parse(PBKDF2_PARAMS_NAME,
         Asn1Builder.encode(temp));
      Asn1Node2 pbkdf2Params = node.getElement(0);
      Asn1OctetString octetString;
      if (pbkdf2Params instanceof Asn1OctetString) {
         octetString = (Asn1OctetString) pbkdf2Params;
         decodedSalt = octetString.getBytes();
      } else {
         throw new CMSException("The salt component has to be specified " +
                                "as an OCTET STRING");
      }

      // The cast means an iterationCount of any non-integer type ends in ClassCastException rather
      // than CMSException.
      iterationCount =
         ((Asn1Integer) node.getField("iterationCount")).toInt();
      if (node.getField("keyLength") != null) {
         // The encoded key length is in bytes; for example, 16 becomes 128 bits.
         keyLength =
            ((Asn1Integer) node.getField("keyLength")).toInt() * 8;
      }

      pbkdf2Params = node.getField("prf");
      // An absent PRF means the PBKDF2 default, SHA1.
      String prf = "SHA1";
      if (pbkdf2Params != null) {
         // Drops the first four characters of the PRF identifier's name, and the remainder is
         // appended after "With".
         prf = new AlgorithmIdentifier(pbkdf2Params).getName().substring(4);
      }

      prfAlgorithm = algName + "With" + prf;
   }

   /**
    * Tries each supported name in turn, ignoring case; local is reassigned before each test, so
    * prfName gets the constant's spelling of the match. For example, "pbkdf2withsha384" sets
    * prfName to PBKDF2_SHA384_NAME and prfId to an HMAC-SHA384 identifier with NULL parameters. A
    * name matching none of them throws IllegalArgumentException before either field changes.
    */
   private void setPrfAlgorithm(String prf) {
      String local = PBKDF2_SHA512_NAME;
      Asn1Node2 encoded;
      if (prf.equalsIgnoreCase(PBKDF2_SHA512_NAME)) {
         encoded = DEFAULT_PRF_ID;
      } else {
         local = PBKDF2_SHA1_NAME;
         if (prf.equalsIgnoreCase(PBKDF2_SHA1_NAME)) {
            // SHA1 gets no identifier, so encodePbkdf2Params leaves the PRF out.
            encoded = null;
         } else {
            local = PBKDF2_SHA224_NAME;
            if (prf.equalsIgnoreCase(PBKDF2_SHA224_NAME)) {
               encoded =
                  Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
                                    new Object[] {
                                       AlgorithmOid.HMAC_SHA224_OID
                                          .toObjectIdentifier(), NULL_PARAMS });
            } else {
               local = PBKDF2_SHA256_NAME;
               if (prf.equalsIgnoreCase(PBKDF2_SHA256_NAME)) {
                  encoded =
                     Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
                                       new Object[] {
                                          AlgorithmOid.HMAC_SHA256_OID
                                             .toObjectIdentifier(), NULL_PARAMS });
               } else {
                  local = PBKDF2_SHA384_NAME;
                  if (prf.equalsIgnoreCase(PBKDF2_SHA384_NAME)) {
                     encoded =
                        Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
                                          new Object[] {
                                             AlgorithmOid.HMAC_SHA384_OID
                                                .toObjectIdentifier(), NULL_PARAMS });
                  } else {
                     local = PBKDF2_SHA512_224_NAME;
                     if (prf.equalsIgnoreCase(PBKDF2_SHA512_224_NAME)) {
                        encoded =
                           Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
                                             new Object[] {
                                                AlgorithmOid.HMAC_SHA512_224_OID
                                                   .toObjectIdentifier(), NULL_PARAMS });
                     } else {
                        local = PBKDF2_SHA512_256_NAME;
                        if (!prf.equalsIgnoreCase(PBKDF2_SHA512_256_NAME)) {
                           throw new IllegalArgumentException(prf +
                                                              " is not a valid PRF algorithm");
                        }

                        encoded =
                           Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
                                             new Object[] {
                                                AlgorithmOid.HMAC_SHA512_256_OID
                                                   .toObjectIdentifier(), NULL_PARAMS });
                     }
                  }
               }
            }
         }
      }

      prfId = encoded;
      prfName = local;
   }

   private void checkArguments(char[] pwd, String prfAlg) throws CMSException {
      if (pwd == null || pwd.length == 0 || prfAlg == null) {
         throw new CMSException("Password and PRF algorithm cannot be " +
                                "empty.");
      }
   }

   // Two-pass CBC unwrap: the last block is decrypted with the block before it
   // as IV, which yields the IV for the remaining blocks; the result is then
   // decrypted again with the key encryption parameters.
   private byte[] unwrapContentKey(SecretKey key, int keyLength)
         throws CMSException {
      BaseCipher rc = null;
      try {
         rc = (BaseCipher)ServiceFactories.newCipher(keyWrapAlgorithm.getAlgorithmName(),
            provider, ProviderServices.allServices);
         rc.engineSetMode("CBC");
         rc.engineSetPadding("NoPadding");
         // Worked example with 16-byte blocks and 48 wrapped bytes: offset is 3 blocks, block 1
         // (bytes 16 to 31) becomes the IV, and decrypting block 2 (bytes 32 to 47) yields the
         // last block of the first-pass ciphertext.
         int blocksize = keyWrapAlgorithm.getBlockSize();
         int len = encryptedKey.length;
         int offset = len / blocksize;
         byte[] baos = new byte[len];
         byte[] iv = new byte[blocksize];
         System.arraycopy(encryptedKey, (offset - 2) * blocksize,
            iv, 0, blocksize);
         rc.engineInit(2, key, keyWrapAlgorithm.createParamSpec(
            keyLength, iv), null);
         rc.engineUpdate(encryptedKey, (offset - 1) * blocksize, blocksize,
            baos, (offset - 1) * blocksize);
         // That recovered block is what the second pass chained from, so decrypting the first len
         // minus one block with it as IV restores the rest of the first-pass ciphertext.
         System.arraycopy(baos, (offset - 1) * blocksize, iv, 0, blocksize);
         rc.engineInit(2, key, keyWrapAlgorithm.createParamSpec(
            keyLength, iv), null);
         rc.engineUpdate(encryptedKey, 0, len - blocksize, baos, 0);
         // The inner pass uses the IV from the parsed parameters and gives back the padded key.
         rc.engineInit(2, key, keyWrapParams, null);
         baos =  rc.engineUpdate(baos, 0, len);
         // Checks the layout padKeyForWrap writes. The length byte must be at least 5 and no more
         // than len minus the 4-byte header, and bytes 1 to 3 must equal the complements of bytes
         // 4 to 6. A mismatch is reported as a failed unwrap, which decryptWithPassword uses to
         // retry with other key sizes.
         if (baos[0] < 5 || baos[0] > len - 4 || baos[1] != (byte)~baos[4] ||
             baos[2] != (byte)~baos[5] || baos[3] != (byte)~baos[6]) {
            throw new CMSException("Unsuccessful in unwrapping the Content Encryption Key");
         }

         // Returns only the key bytes, dropping the header and the random padding.
         byte[] totPad = new byte[baos[0]];
         System.arraycopy(baos, 4, totPad, 0, baos[0]);
         return totPad;
      } catch (Exception e) {
         throw new CMSException(e);
      } finally {
         if (rc != null) {
            rc.clearCipher();
         }

      }
   }

   /**
    * Derives the wrapping key from the password with a fresh 16-byte salt, then wraps the padded
    * content key twice with one CBC cipher. A keySize of 0 selects the cipher's default size, and
    * failures after the factory lookup are thrown as RuntimeException.
    */
   private byte[] deriveAndWrapKey(SecretKey key, CipherParams.CipherInfo cipherInfo,
         int keySize, AlgorithmParameterSpec parms, SecureRandom rng,
         char[] password, FipsContextState ctxState) {
      BaseCipher c = null;
      SecretKeyFactoryEngine factory = null;

      try {
         factory = ServiceFactories.
            newSecretKeyFactory(prfName, ctxState, ProviderServices.allServices,
            null);
      } catch (NoSuchAlgorithmException nsae) {
      }

      // Overwrites the salt field on each call; createRecipientInfo encodes it afterwards.
      salt = new byte[16];
      rng.nextBytes(salt);
      int keylen = keySize == 0 ? cipherInfo.getKeySize() : keySize;
      PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keylen);

      SecretKey pbkdfKey = null;
      try {
         pbkdfKey = factory.engineGenerateSecret(spec);
      } catch (InvalidKeySpecException ikse) {
         throw new RuntimeException();
      } catch (NullPointerException npe) {
         throw new RuntimeException();
      }

      SecretKeySpec secretKey = new SecretKeySpec(pbkdfKey.getEncoded(),
         cipherInfo.getAlgorithmName());

      try {
         c = (BaseCipher)ServiceFactories.newCipher(cipherInfo.getAlgorithmName(),
            ctxState, ProviderServices.allServices);
      } catch (Exception nsae) {
         throw new RuntimeException();
      }

      try {
         c.engineSetMode("CBC");
         c.engineSetPadding("NoPadding");
         // Encrypt mode, with parms supplying the IV that createRecipientInfo also encodes, so a
         // reader can run the inner pass.
         c.engineInit(1, secretKey, parms, rng);
         byte[] keyData = padKeyForWrap(key, cipherInfo, rng);
         // The second update has no new init before it, so its first block chains from the last
         // ciphertext block of the first pass; unwrapContentKey relies on that chaining to recover
         // its IV. Both passes keep the length because there is no padding and the input is whole
         // blocks.
         byte[] firstPass = c.engineUpdate(keyData, 0, keyData.length);
         keyData = c.engineUpdate(firstPass, 0, keyData.length);
         return keyData;
      } catch (Exception e) {
         throw new RuntimeException();
      } finally {
         if (c != null) {
            c.clearCipher();
         }

      }
   }

   // Layout: key length, complement of the first three key bytes, the key,
   // then random padding up to a block boundary and at least two blocks.
   private byte[] padKeyForWrap(SecretKey key, CipherParams.CipherInfo cipherInfo,
         SecureRandom rng) {
      byte[] keyData = key.getEncoded();
      int blockSize = cipherInfo.getBlockSize();
      // Worked example with 16-byte blocks: a 32-byte key gives 36, 12 bytes of padding and a
      // total of 48. An 8-byte key gives 12, 4 bytes of padding and a total of 16, which is under
      // two blocks, so one more block of padding makes 32. When key length plus 4 is already a
      // multiple of the block size, a full block of padding is still added.
      int totPadValSize = keyData.length + 4;
      int padNeeded;
      padNeeded = blockSize - totPadValSize % blockSize;
      totPadValSize = totPadValSize + padNeeded;
      if (totPadValSize < blockSize * 2) {
         padNeeded += blockSize;
         totPadValSize += blockSize;
      }

      byte[] buf = new byte[totPadValSize];
      // The key length is stored in one byte, and the complement bytes need a key of at least
      // three bytes.
      buf[0] = (byte)keyData.length;
      buf[1] = (byte)~keyData[0];
      buf[2] = (byte)~keyData[1];
      buf[3] = (byte)~keyData[2];
      System.arraycopy(keyData, 0, buf, 4, keyData.length);
      byte[] paddingBytes = new byte[padNeeded];
      rng.nextBytes(paddingBytes);
      System.arraycopy(paddingBytes, 0, buf, keyData.length + 4, padNeeded);
      return buf;
   }

   /**
    * Wraps the content key under a password-derived key and encodes it as a [3]-tagged recipient
    * of version 0. It relies on passwordChars and the PRF chosen by the password constructor.
    */
   @Override
   public Asn1Node2 createRecipientInfo(SecretKey key, String cipherName,
         int keyLength, SecureRandom rng, FipsContextState ctxState)
         throws CMSException {
      Asn1Integer version = new Asn1Integer(CmsVersion.V0.getValue());

      CipherParams.CipherInfo cipherInfo = CipherParams.getCipher(cipherName,
         keyLength);
      // An unknown cipher name falls back to AES-256 in CBC mode.
      if (cipherInfo == null) {
         cipherInfo = CipherParams.CipherInfo.AES_CBC_256;
         keyLength = 256;
      } else if (cipherInfo.getOid() == AlgorithmOid.RC2_CBC) {
         // RC2 is replaced by AES-128 for the key encryption key.
         cipherInfo = CipherParams.CipherInfo.AES_CBC_128;
         keyLength = 128;
      }

      // Fresh parameters, including the IV, come from rng; the same object is used to wrap and is
      // encoded for the reader.
      AlgorithmParameterSpec parms =
         cipherInfo.generateParamSpec(new int[] { keyLength }, rng);
      byte[] encrKey = deriveAndWrapKey(key, cipherInfo, keyLength, parms,
         rng, passwordChars, ctxState);
      Asn1Node2 encodedParams;
      encodedParams =
         CipherParams.encodeAlgorithmIdentifier(cipherInfo.getOid(), parms,
                                                null);
      // The inner cipher's identifier becomes the parameters of the PWRI_KEK_OID identifier, the
      // nesting that the parsing constructor undoes.
      Asn1Node2 node = Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
         new Object[] { PWRI_KEK_OID.toObjectIdentifier(), encodedParams });

      Asn1OctetString encryptedCEK = new Asn1OctetString(encrKey);
      // Built after deriveAndWrapKey, so encodePbkdf2Params sees this call's salt.
      Asn1Node2 pbkdf2Params = Asn1Builder.build(ALGORITHM_IDENTIFIER_NAME,
         new Object[] { AlgorithmOid.PBKDF2_OID.toObjectIdentifier(),
                        encodePbkdf2Params() })
         .withType(Asn1Builder.contextTag(0));
      return Asn1Builder.build(recipientInfoType,
         new Object[] { version, pbkdf2Params, node, encryptedCEK })
         .withType(Asn1Builder.contextTag(3));
   }

   @Override
   public byte[] extractKeyData(KeyContainer kc) throws CMSException {
      // A password takes precedence; the secret key is consulted only when getPassword returns
      // null.
      char[] password = kc.getPassword();
      byte[] key;
      if (password != null) {
         key = decryptWithPassword(password);
      } else {
         SecretKey keyEncryptionKey = kc.getSecretKey();
         if (keyEncryptionKey == null) {
            throw new CMSException("Invalid decryption key for PasswordRecipientInfo, " +
                                   "expected either" +
                                   "char[] password or byte[] secretKeyBytes.");
         }

         key = decryptWithSecretKey(keyEncryptionKey);
      }

      return key;
   }

   /**
    * Uses the supplied key bytes directly as the wrapping key; their length in bits, for example
    * 16 bytes giving 128, sets the parameter key length.
    */
   public byte[] decryptWithSecretKey(SecretKey key) throws CMSException {
      SecretKeySpec kek =
         new SecretKeySpec(key.getEncoded(), keyWrapAlgorithm.getAlgorithmName());
      return unwrapContentKey(kek, key.getEncoded().length * 8);
   }

   public byte[] decryptWithPassword(char[] password) throws CMSException {
      try {
         // Without derivation parameters there is no salt or iteration count to derive a key from.
         if (keyEncryptionKeyMissing) {
            throw new CMSException("The key encryption key needs to be provided. Use method " +
                                   "decryptSecretKey(SecretKey) instead.");
         }

         SecretKeyFactoryEngine keyFactory =
            ServiceFactories.newSecretKeyFactory(prfAlgorithm, provider,
               ProviderServices.allServices, null);
         int keySize;
         // RC2 takes the key length from the parsed parameters when present; other ciphers use
         // their fixed size.
         if (keyWrapAlgorithm == CipherParams.CipherInfo.RC2_CBC && keyLength != 0) {
            keySize = keyLength;
         } else {
            keySize = keyWrapAlgorithm.getKeySize();
         }

         PBEKeySpec keySpec =
            new PBEKeySpec(password, decodedSalt, iterationCount,
               keySize);
         byte[] key = null;
         try {
            SecretKey pbkdfKey =
               keyFactory.engineGenerateSecret(keySpec);
            pbkdfKey =
                  new SecretKeySpec(pbkdfKey.getEncoded(),
                                    keyWrapAlgorithm.getAlgorithmName());
            key = unwrapContentKey((SecretKey) pbkdfKey, keySize);
         } catch (CMSException cmsex) {
            // Retry with the shorter key sizes that other encoders may have used.
            if (keyWrapAlgorithm == CipherParams.CipherInfo.DESEDE_CBC_192) {
               // For DESede the retry derives 128 bits instead of the cipher's default size.
               SecretKey pbkdfKey =
                  keyFactory.engineGenerateSecret(new PBEKeySpec(password,
                                                                 decodedSalt,
                                                                 iterationCount,
                                                                 128));
               pbkdfKey =
                     new SecretKeySpec(pbkdfKey.getEncoded(),
                                       keyWrapAlgorithm.getAlgorithmName());
               key = unwrapContentKey((SecretKey) pbkdfKey, 128);
            } else if (keyWrapAlgorithm == CipherParams.CipherInfo.RC2_CBC && keyLength == 0) {
               // RC2 with no encoded key length retries with a 64-bit derived key.
               SecretKey pbkdfKey = keyFactory.engineGenerateSecret(new PBEKeySpec(password, decodedSalt, iterationCount, 64));
               pbkdfKey = new SecretKeySpec(pbkdfKey.getEncoded(), keyWrapAlgorithm.getAlgorithmName());
               key = unwrapContentKey(pbkdfKey, 64);
            } else {
               throw cmsex;
            }
         }

         return key;
      } catch (Exception e) {
         throw new CMSException(e);
      }
   }
}
