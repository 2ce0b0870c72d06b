package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KekRecipientInfo;
import com.rsa.jsafe.cms.KeyContainer;

import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KEKRecipientInfoImpl ASN.1 Structure. Provides the Key Encryption Key (KEK) information needed to encrypt and/or decrypt 
 * a content encryption key (CEK) from the EnvelopedData type. KEKRecipientInfo type is a CMS specific object.
 *
 * <p/>
 *      RecipientIdentifier ::= CHOICE {
 *              sid IssuerAndSerialNumber,
 *              subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 *      SubjectKeyIdentifier ::= OCTET STRING
 *
 * <p/>
 *      KEKRecipientInfo ::= SEQUENCE {
 *              version CMSVersion,  -- always set to 4
 *              kekid KEKIdentifier,
 *              keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *              encryptedKey EncryptedKey }
 * <p/>
 *      KEKIdentifier ::= SEQUENCE {
 *              keyIdentifier OCTET STRING,
 *              date GeneralizedTime OPTIONAL,
 *              other OtherKeyAttribute OPTIONAL }
 * <p/>
 *      KeyEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
 *      EncryptedKey ::= OCTET STRING
 * <p/>
 *      AlgorithmIdentifier ::= SEQUENCE {
 *              algorithm OBJECT IDENTIFIER,
 *              parameters ANY DEFINED BY algorithm OPTIONAL }
 */

public class KekRecipientInfoImpl implements RecipientInfo2,KekRecipientInfo
{
        /* The member variables needed to represent the various components of a KekRecipientInfo. */
        private byte[] keyIdentifier;
        /**
         * The fields from here through keyAttr are filled only by the parsing constructor.
         */
        private Date kekIdDate;
        private ObjectIdentifier keyAttrId;
        private Asn1Constructed keyAttr;

    /**
     * context is set only by the parsing constructor and is used by unwrapKey.
     */
    private ProviderConfig context;

    /** The key encryption OID. */
    private AlgorithmOid keyEncryptionOid;

    /** The wrapped key length. */
    private int keyLength;

    /** The encrypted key. */
    private byte[] encryptedKey;


        /** Cached the secret key bytes. */
        private String algorithm;
        /**
         * keyBytes and algorithm are set only by the wrapping constructors; toAsn1 and wrapKey
         * depend on them.
         */
        private byte[] keyBytes;

        /** The date. */
        private Date date;

    // copy of the kek id
    private byte[] encodedKekId;



        /**
         * Constructor creates a KekRecipientInfoImpl object from an ASN.1 node.
         *
         * @param node ASN.1 encoded object.
         * @param context Service register
         *
         * @throws CMSException Problem decoding.
         */
        public KekRecipientInfoImpl(Asn1Node2 node, ProviderConfig context) {
                // Any failure while decoding, checked or not, is rethrown unchanged through
                // rethrow, so this constructor need not declare CMSException.
                try{
                    this.context = context;

                    // read the kek identifiers
                    readKekIdentifiers(node.get("kekid"));

                    // get the key encryption algorithm
                    AlgorithmIdentifier algId = new AlgorithmIdentifier(node.get("keyEncryptionAlgorithm"));
                    keyEncryptionOid = algId.getAlgorithmOid();

            // Check for unknown encryption algorithms.
            if (algId.getAlgorithmName() == null) {
                // An OID with no known algorithm name is rejected here, so unwrapKey never sees an
                // unnamed algorithm from this constructor.
                throw new CmsWrapperException("The algorithm OID, " + keyEncryptionOid.toString() +
                        ", is not supported");
            }


                    // OIDs are compared by reference here, so this branch is taken only when the
                    // decoded OID is that same RC2 instance. The RC2 parameters carry the version,
                    // mapped to the effective key bits that unwrapKey later passes to the RC2 unwrap.
                    if(keyEncryptionOid == AlgorithmOid.RC2_OID) {
                        byte[] params = algId.getParameters();
                        // RC2 parameters are decoded as a single ASN.1 INTEGER and narrowed to an
                        // int through ByteUtil2.
                        keyLength = ByteUtil2.versionToEffectiveBits(ByteUtil2.toInt(((Asn1Integer) Asn1Builder.decode(Asn1ParameterTypes.RC2_PARAMS, params)).getValue()));
                    }

            Asn1OctetString encKey = (Asn1OctetString)node.get("encryptedKey");

            if (encKey == null){
                // Absence of the encryptedKey field is a hard error; encryptedKey must be non-null
                // for unwrapKey.
                throw new CMSException("The encryption key is not part of the PasswordRecipientInfoInternal ASN1Value passed in as input");
                }else encryptedKey = encKey.getBytes();

            } catch(Throwable t) { throw rethrow(t); }

           }







        /**Constructor creates an KekRecipientInfoImpl object which can be used to wrap the CEK.
         *
         * @param kekId KEK Identifier.
         * @param key Key Encryption Key.
         * @param date Date.
         * @param otherOid Other attribute object identifier.
         * @param otherAttr KEK Key attribute.
         *
         * @throws CMSException Bad input.
         * */

        public KekRecipientInfoImpl(byte[] kekId, SecretKey key,  Date date, String otherOid, byte[] otherAttr)  throws CMSException
        {
	        // key.getAlgorithm() runs before checkKekInputs, so a null key fails here with a
	        // NullPointerException rather than the CMSException from the check.
	        algorithm = key.getAlgorithm();
                checkKekInputs(kekId, key);
                keyBytes = key.getEncoded();
                // The id is copied so later changes to the caller's array do not alter the encoded
                // KEKIdentifier.
                this.encodedKekId = ArrayCopier.copy(kekId);
		this.date = date;
		// The other-attribute OID and bytes are used in toAsn1 only when both are non-null; either
		// one alone is dropped.
		this.otherAttrOid = otherOid == null ? null : new AlgorithmOid(otherOid);
		this.otherAttrBytes = ArrayCopier.copy(otherAttr);
                // The algorithm and key length must map to a known wrap OID, or construction
                // fails.
                checkAlgorithm(algorithm, keyBytes.length);

        }









		/**Constructor creates an KekRecipientInfoImpl object which can be used to wrap the CEK.
		 *
		 * @param kekId KEK Identifier.
		 * @param key Key Encryption Key.
		 *
		 * @throws CMSException Bad input.
		 * */
			public KekRecipientInfoImpl(byte[] kekId, SecretKey key, Date date)  throws CMSException
			{
				// As in the five-argument constructor, a null key fails here before
				// checkKekInputs; no other key attribute is ever written.
				algorithm = key.getAlgorithm();
				checkKekInputs(kekId, key);
                keyBytes = key.getEncoded();
                this.encodedKekId = ArrayCopier.copy(kekId);
				this.date = date;

				checkAlgorithm(algorithm, keyBytes.length);
			}







		/**Constructor creates an KekRecipientInfoImpl object which can be used to wrap the CEK.
		 *
		 * @param kekId KEK Identifier.
		 * @param key Key Encryption Key.
		 *
		 * @throws CMSException Bad input.
		 * */
			public KekRecipientInfoImpl(byte[] kekId, SecretKey key)  throws CMSException
			{
				// This form writes neither a date nor an other key attribute; a null key fails on
				// this line.
				algorithm = key.getAlgorithm();
				checkKekInputs(kekId, key);
                keyBytes = key.getEncoded();
                this.encodedKekId = ArrayCopier.copy(kekId);
				checkAlgorithm(algorithm, keyBytes.length);

 			}


        /**
         * Reads the KEKIdentifiers from an ASN.1 structure.
         *
         * @param node ASN.1 Structure.
         */
        private void readKekIdentifiers(Asn1Node2 node)
        {
                // get the key identifier
                keyIdentifier = ((Asn1OctetString)node.get("keyIdentifier")).getBytes();

                // get the date (optional)
                Asn1Node2 dateNode = node.get("date");
                // The date is optional, and kekIdDate stays null when the date is absent.
                if(dateNode != null) { kekIdDate = ((AsnTime)dateNode).getDate(); }

                // get the other key attribute (optional)
                Asn1Node2 other = node.get("other");
                // The other key attribute is optional; when it is absent, keyAttrId and keyAttr
                // stay null.
                if(other != null) {
                        keyAttrId = (ObjectIdentifier)other.get("keyAttrId");
                        keyAttr = (Asn1Constructed)other.get("keyAttr");
                }
        }






        /**
         * Checks the algorithm for valid input.
         *
         * @param alg Algorithm.
         * @param keyLen Key size.
         *
         * @throws CmsWrapperException Bad input.
         */
        private void checkAlgorithm(String alg, int keyLen) throws CmsWrapperException
        {
                // A null result means no wrap OID exists for this algorithm and byte length.
                if(AlgorithmOids.findAlgorithm(alg,keyLen) == null) {
                        throw new CmsWrapperException("KEK recipient info: The encryption algorithm "+alg+" not supported.");
                }
        }







        /**
         * Checks the wrapping key and the KEK content for valid input.
         *
         * @param kekId KEK Identifier.
         * @param key KEK.
         *
         * @throws CMSException Bad input.
         */
        private void checkKekInputs(byte[] kekId, SecretKey key) throws CMSException
        {
                // A zero-length id is treated the same as a missing one.
                if(kekId == null || kekId.length ==0 || key == null) {
                        throw new CMSException("KEK Id and secret key cannot be empty.");
                }
        }




    /**
     * Wrap keyEncKey
     *
     * @param cekOid key wrap algorithm OID
     * @param keyEncKey key to be wrapped
     *
     * @throws CMSException
     */
    private byte[] wrapKey(String cekOid, SecretKey keyEncKey, ProviderConfig context, SecureRandom random) throws CMSException
    {

      try{
        BaseCipher cms = null;

        // Build the key encryption key
        SecretKeySpec key = new SecretKeySpec(keyBytes, algorithm);

        // The algorithm name comes from the KEK's own SecretKey, so the match ignores case; any
        // name outside AES, RC2 and DESEDE is rejected below.
        if(algorithm.equalsIgnoreCase("AES"))
        {
            // Create and initialize Cipher Object
            cms = (KeyWrapCipher) ServiceFactories.newCipher(cekOid, context, ProviderServices.allServices);
            ((KeyWrapCipher) cms).engineInit(Cipher.WRAP_MODE,key, random);
            // AES wraps through a provider cipher chosen by the wrap OID, while RC2 and DESede go
            // through KeyWrapUtil directly on the raw KEK bytes.
            return ((KeyWrapCipher)cms).engineWrap(keyEncKey);


        }else if(algorithm.equalsIgnoreCase("RC2")){


            return KeyWrapUtil.wrapRc2(keyBytes, keyEncKey.getEncoded(), random, context);


        }else if(algorithm.equalsIgnoreCase("DESEDE")){


            // Unlike the outer check, this compare is case-sensitive and applies to the key being
            // wrapped, not the KEK.
            if ( keyEncKey.getAlgorithm().equals("DESede") )
            {
               return KeyWrapUtil.wrapDesede(keyBytes, keyEncKey.getEncoded(), random, context);

            }else{
            throw new CMSException("DESede key wrapping can only be used for DESede keys");
                }

        }else {

        throw new CMSException("Unsupported Key Encryption Algorithm used.");
        }
    }catch(Exception e){

    // Every failure, including the CMSExceptions thrown just above, leaves here wrapped in a new
    // CMSException.
    throw new CMSException(e);
      }


    }





        /**
         * Produces an ASN.1 rendering of KekRecipientInfo.
         *
         * @param keyEncKey Key to be wrapped.
         * @param cekAlgorithm CEK algorithm.
         * @param cekKeyBits CEK key length in bits.
         * @param random Random source.
         * @param config Service register
         *
         * @return ASN.1 generated.
         *
         * @throws CMSException Generation problem.
         */
        @Override
        public Asn1Node2 toAsn1(SecretKey keyEncKey, String cekAlgorithm, int cekKeyBits, SecureRandom random, ProviderConfig config) throws CMSException
        {
                // Get the version (always version 4)
                Asn1Integer version =  new Asn1Integer(CmsVersion.V4.getValue());

        // wrap the key
        String tempAlgorithm = algorithm;
        // AES key wrap needs at least 16 bytes of key data, so a content key shorter than 16 bytes
        // is wrapped with the padded AES variant; for example, an 8-byte key gets "AES_PAD" and a
        // 16-byte key keeps "AES".
        if(algorithm.equalsIgnoreCase("AES") && keyEncKey.getEncoded().length < 16) tempAlgorithm = "AES_PAD";

        // The wrap OID is looked up by the KEK algorithm and the KEK length in bytes, not by the
        // content key. The constructors already checked the pair with checkAlgorithm, but the
        // "AES_PAD" lookup is a separate pair.
        AlgorithmOid wrapOID = AlgorithmOids.findAlgorithm(tempAlgorithm, keyBytes.length);
        byte[]  wrappedKey = wrapKey(wrapOID.toString(), keyEncKey, config, random);

        // build other structures
        AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(wrapOID);
                Asn1OctetString encryptedKey = new Asn1OctetString(wrappedKey);
                // When no date was given, t is null, so the optional date is left out of the
                // KEKIdentifier.
                AsnTime t = date != null ? new AsnTime(date) : null;
                Asn1Node2 otherObj = null;

                if(otherAttrOid != null && otherAttrBytes != null) {
                        // The caller's bytes are taken as an already-encoded constructed value for
                        // keyAttr.
                        Asn1Constructed k = new Asn1Constructed(otherAttrBytes);
                        otherObj = Asn1Builder.build("OtherKeyAttribute", new Object[] {otherAttrOid.getValue(), k});
                }

                // build kekid
                Asn1Node2 kekid = Asn1Builder.build("KEKIdentifier", new Object[] {new Asn1OctetString(this.encodedKekId), t, otherObj});

                // return the kekrecipientinfo, tagged as the kekri [2] choice
                return Asn1Builder.build("KEKRecipientInfo", new Object[] {version, kekid, keyEncryptionAlgorithm.encode(), encryptedKey}).
                        wrapWithTag(Asn1Builder.tagOf(2));
        }









        /**
         * Decrypt the encrypted key from an KekRecipientInfo.
         *
         * @param container Contains the decryption key set beforehand.
         *
         * @return The decrypted key.
         *
         * @throws CMSException Invalid key for decyption.
         */
        @Override
        public byte[] unwrap(KeyContainer container) throws CMSException
        {
                // get the decryption key
                SecretKey key = container.getSecretKey();

                // A container without a secret key is rejected before any decryption is attempted.
                if(key == null) { throw new CMSException("Invalid decryption key for KekRecipientInfo, expected byte[]."); }

                // decrypt the key
                return unwrapKey(key);
        }





        /**
         * Decrypts the key given the key decryption or wrapping key.
         *
         * @param keyDecKey Key decryption or wrapping key.
         *
         * @return Decrypted key.
         *
         * @throws CMSException Decryption problem.
         */
        public byte[] unwrapKey(SecretKey keyDecKey) throws CMSException
        {

        BaseCipher cms = null;

        try {

            // The algorithm name is recovered from the OID in the parsed structure, so the branch
            // taken depends on the received data, not on the key passed in.
            String keyEncryptionAlgorithmName = AlgorithmOids.findAlgorithmName(keyEncryptionOid, null);
        if (keyEncryptionAlgorithmName == null) {
                throw new CMSException("Unsupported Key Encryption Algorithm used.");
            }

        // unwrap the key depending on the key type

        if (keyEncryptionAlgorithmName.equals("AES")) {

                    // Initialize aes unwrap

            cms = (KeyWrapCipher) ServiceFactories.newCipher(keyEncryptionOid.toString(), context, ProviderServices.allServices);
            ((KeyWrapCipher)cms).engineInit(Cipher.UNWRAP_MODE, keyDecKey, null);

        // AES unwrap returns the raw key bytes from doFinal over the whole encrypted key rather
        // than a Key object.
        return ((KeyWrapCipher)cms).engineDoFinal(encryptedKey, 0, encryptedKey.length);



        }else if (keyEncryptionAlgorithmName.equals("RC2")) {

                    // keyLength is set only when the parsed structure carried RC2 parameters;
                    // otherwise it stays 0.
                    return KeyWrapUtil.unwrapRc2(encryptedKey, keyDecKey.getEncoded(), keyLength, context);

        }else if(keyEncryptionAlgorithmName.equals("DESEDE")) {

                    return KeyWrapUtil.unwrapDesede(encryptedKey, keyDecKey.getEncoded(), context);


        }else {

            throw new CMSException("Unsupported Key Encryption Algorithm used.");

        }

       }catch (Exception e){

        // As in wrapKey, all failures are wrapped in a new CMSException; the finally block still
        // clears the AES cipher if one was created.
        throw new CMSException(e);

       }finally
        {

            // clear the cipher object after use
            if(cms != null) cms.clearCipher();

        }

    }




      /*** Returns the KEK id byte array *
       *
       * @return The KEK id byte array.
       *
       */
      @Override
      public byte[] getKekId()
      {

        // A copy is returned so callers cannot modify the parsed identifier.
        return ArrayCopier.copy(keyIdentifier);
      }



      /*** Returns the KEK id date *
       *
       * @return The KEK id date.
       *
       */
      @Override
      public Date getKekIdDate()
      {
        // The result is null when the parsed KEKIdentifier had no date.
        return kekIdDate;
      }



      /*** Returns the KEK OtherKeyAttribute (keyAttr) byte array *
       *
       * @return The KEK byte array.
       *
       */
      @Override
      public byte[] getKekIdOtherAttr()
      {
        // keyAttr is set only when the parsed structure had an other key attribute; otherwise this
        // call returns null.
        return keyAttr == null ? null : ArrayCopier.copy(keyAttr.getEncoded());
      }


      /*** Returns the KEK OtherKeyAttribute (keAttrId) OID *
       *
       * @return The KEK OtherKeyAttribute OID.
       *
       */
      @Override
      public String getKekIdOtherAttrOId()
      {
        // keyAttrId is null unless an other key attribute was parsed; null is then returned.
        return keyAttrId == null ? null : keyAttrId.toString();
      }


      // rethrows any throwable without declaring it
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
      {
        // The unchecked cast lets a checked exception escape without being declared; the declared
        // return type only allows "throw rethrow(t)" at call sites.
        throw (T) thrown;
      }




        /**
         * These two fields are set only by the five-argument constructor.
         */
        private AlgorithmOid otherAttrOid;
        private byte[] otherAttrBytes;




}
