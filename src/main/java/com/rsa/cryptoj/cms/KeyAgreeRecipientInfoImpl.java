/*
 * Builds and reads the CMS KeyAgreeRecipientInfo structure for DH and ECDH key agreement. When
 * sending, a certificate-based constructor records the recipient and, if given, the originator,
 * and setKeyAgreementAlgorithm picks the algorithm and its OID. buildRecipientInfo then creates an
 * originator key pair if none was given, computes the shared secret, derives a key-encryption key,
 * wraps the content key and returns the ASN.1 node. When receiving, the parsing constructor fills
 * the originator fields and a RecipientIdentifier from decoded nodes. unwrapContentKey delegates
 * to that RecipientIdentifier, and derivePairwiseKeyWith recomputes the secret and unwraps.
 * sharedSecret is shared state: agreement must run before deriveKeyEncryptionKey reads it.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyAgreeRecipientInfo;
import com.rsa.jsafe.cms.KeyContainer;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyAgreeRecipientInfoImpl implements RecipientInfo2, KeyAgreeRecipientInfo {

  private static final String ORIGINATOR_ID_TAG = "OriginatorIdentifierOrKey"; 
  private static final String ORIGINATOR_KEY_TAG = "OriginatorPublicKey";
  /**
   * Size in bytes of the random value that buildRecipientInfo emits under tag [1] and feeds to the
   * key derivation as user keying material.
   */
  private static final int CONTENT_KEY_LENGTH = 64;
  
  private static final String  ECDH_ALGORITHM = "ECDH";
  /**
   * In one-certificate mode only the recipient is certified, so DH uses the ephemeral-static OID;
   * two-certificate mode uses static-static.
   */
  private static final int ONE_CERT_MODE    = 1;
  private static final int TWO_CERT_MODE    = 2;
  private static final int AES128_KEY_SIZE = 16;
  private static final int AES256_KEY_SIZE = 32;
  private static final int AES192_KEY_SIZE = 24;
  private static final int MIN_KEY_SIZE = 16;
  private static final String ISSUER_SERIAL_TAG = "IssuerAndSerialNumber";
  private static final String NAME_TAG = "Name";
  /**
   * Used for every recipient key whose algorithm name starts with "EC", whatever curve it is on.
   */
  private static final AlgorithmOid DEFAULT_KEY_AGREEMENT_OID = AlgorithmOid.ECDH_STD_SHA512KDF;
  private byte[] subjectKeyIdentifier;
  private AlgorithmOid keyAgreementOid;
  /**
   * Written by buildRecipientInfo or derivePairwiseKeyWith and read by deriveKeyEncryptionKey, so
   * one of those must compute it first.
   */
  private byte[] sharedSecret;
  private RecipientIdentifier recipientInfo;
  private String algorithmName;
  private String keyWrapAlgorithm;
  private AlgorithmOid wrapAlgorithmOid;
  private FipsContextState providerContext;
  /**
   * RC2 effective key bits taken from the wrap parameters; only the RC2 unwrap path reads it.
   */
  private int wrapParameter;
  /**
   * User keying material from the received structure; null when the sender included none.
   */
  private byte[] ukm;
  private AlgorithmOid keyDerivationOid;
  private PublicKey originatorPublicKey;
  private PrivateKey privateKey;
  private PublicKey  recipientPublicKey ;
  private X500Principal recipientIssuer;
  private BigInteger recipientSerialNumber;
  private X500Principal originatorIssuer;
  private BigInteger originatorSerialNumber;
  
  /**
   * Receiving-side constructor: the list passes the values shared by all recipients, and this
   * parses the per-recipient encryptedKeys node.
   */
  public KeyAgreeRecipientInfoImpl(Asn1Node originator, 
                                   String algorithm, 
                                   byte[] key, 
                                   AlgorithmOid keyderivation, 
                                   String keyWrap, 
                                   AlgorithmOid wrapOid, 
                                   int p, 
                                   Asn1Node encryptedKeys,
                                   FipsContextState context) {
    algorithmName = algorithm;
    keyWrapAlgorithm = keyWrap;
    wrapAlgorithmOid  = wrapOid;
    providerContext = context;
    wrapParameter = p;
    ukm = key;
    keyDerivationOid = keyderivation;
    
    parseOriginatorIdentifier(originator);
    parseRecipientIdentifier(encryptedKeys); 
  }
  
  
  /**
   * Originator supplies its own key pair; with no originator issuer set, the built structure
   * carries the originator public key itself.
   */
  public KeyAgreeRecipientInfoImpl (PublicKey pub, PrivateKey priv, X509Certificate cert) throws CMSException {
    originatorPublicKey = pub;
    privateKey = priv;
    recipientPublicKey = cert.getPublicKey ();
    recipientIssuer = cert.getIssuerX500Principal ();
    recipientSerialNumber = cert.getSerialNumber ();
    setKeyAgreementAlgorithm (ONE_CERT_MODE);
  }
  
  /**
   * privateKey stays null here, so buildRecipientInfo generates an originator key pair on the
   * recipient's parameters.
   */
  public KeyAgreeRecipientInfoImpl (X509Certificate cert) throws CMSException {
    recipientPublicKey = cert.getPublicKey ();
    recipientIssuer = cert.getIssuerX500Principal ();
    recipientSerialNumber = cert.getSerialNumber ();
    setKeyAgreementAlgorithm (ONE_CERT_MODE);
  }
  
  /**
   * Originator is identified by issuer and serial number of its certificate and agrees with its
   * static private key.
   */
  public KeyAgreeRecipientInfoImpl(X509Certificate ocert, PrivateKey priv, X509Certificate rcert)   throws CMSException  {
    originatorIssuer = ocert.getIssuerX500Principal ();
    originatorSerialNumber = ocert.getSerialNumber ();
    privateKey = priv;
    recipientPublicKey = rcert.getPublicKey ();
    recipientIssuer = rcert.getIssuerX500Principal ();
    recipientSerialNumber = rcert.getSerialNumber ();
    setKeyAgreementAlgorithm (TWO_CERT_MODE);    
  }
  
  /**
   * Issuer-and-serial form is chosen only when both values are set; otherwise the originator
   * public key is emitted with an AlgorithmIdentifier of its key OID and NULL parameters,
   * implicitly tagged [1], which needs originatorPublicKey to be non-null.
   */
  private Asn1Node buildOriginatorIdentifierOrKey( ) {
    if (originatorIssuer != null && originatorSerialNumber != null) {
      return Asn1Builder.choice 
      (ORIGINATOR_ID_TAG,
        Asn1Builder.sequence (ISSUER_SERIAL_TAG, 
            new Object[] { Asn1Builder.decode (NAME_TAG, originatorIssuer.getEncoded (), 0), 
      originatorSerialNumber }));
    }
    
    return Asn1Builder.choice
    (ORIGINATOR_ID_TAG, 
      Asn1Builder.sequence (ORIGINATOR_KEY_TAG, 
          new Object[] {Asn1Builder.sequence ("AlgorithmIdentifier",
        new Object[] { AlgorithmOids.forKeyAlgorithm(originatorPublicKey.getAlgorithm()).getOid(),
          new Asn1NullParameters() }),
          Asn1Builder.create ((Asn1Type)BitStringType.FALSE_VALUE, originatorPublicKey.getEncoded()) }).implicitTag(Asn1Builder.tag(1)));
 }
  
  /**
   * The recipient is always named by issuer and serial number, and the sequence holds exactly one
   * RecipientEncryptedKey pairing it with the given wrapped key.
   */
  private Asn1Node buildRecipientEncryptedKeys ( Asn1Node noderep) {
    Asn1Node recipient = Asn1Builder.choice ("KeyAgreeRecipientIdentifier"
      ,Asn1Builder.sequence (ISSUER_SERIAL_TAG, 
          new Object[] { Asn1Builder.decode (NAME_TAG, recipientIssuer.getEncoded (), 0), 
    recipientSerialNumber }  ));
    return Asn1Builder.sequence ("RecipientEncryptedKeys", 
      new Object[] {Asn1Builder.sequence ("RecipientEncryptedKey", 
          new Object[] { recipient, noderep})});
  }
  
  
  /**
   * Decodes X.509 SubjectPublicKeyInfo bytes; any failure surfaces as a CmsWrapperException thrown
   * without a declared checked exception.
   */
  private PublicKey generatePublicKey (String algo, byte [] bytes) {
        try {
          return ServiceFactories.newKeyFactory (algo, this.providerContext,
            ProviderServices.allServices, null).engineGeneratePublic (new X509EncodedKeySpec ( bytes));
          
        }
        catch (Exception e) {
          throw sneakyThrow (new CmsWrapperException ("Key agreement recipient info: The key specification is invalid"));
        }
  }
  
  /**
   * Any name beginning with "EC" (for example "EC", "ECDH" or "ECDSA") selects ECDH with the
   * default OID; "DH" or "DiffieHellman" selects DH with an OID set by mode; any other name
   * throws.
   */
  private void setKeyAgreementAlgorithm ( int mode) throws CMSException {
    
    String algName = recipientPublicKey.getAlgorithm ();
    if (algName.toUpperCase ().startsWith ("EC")) {
      keyAgreementOid = KeyAgreeRecipientInfoImpl.DEFAULT_KEY_AGREEMENT_OID;
      
      algorithmName =  ECDH_ALGORITHM;
    }
    
    else if (algName.equalsIgnoreCase ("DH") || algName.equalsIgnoreCase ("DiffieHellman")) {
      
      algorithmName = "DH";
      if ( mode == ONE_CERT_MODE)
          keyAgreementOid = AlgorithmOid.DH_EPHEMERAL_STATIC;
        else if ( mode == TWO_CERT_MODE)
          keyAgreementOid = AlgorithmOid.DH_STATIC_STATIC;
    }
    else throw new CMSException ("The key agreement algorithm " + algName + " is not supported");
   
  }

  /**
   * The originator key pair must share the recipient key's domain parameters or the agreement
   * cannot succeed. For EC keys, encoded parameters that parse as an OID map to a named curve;
   * otherwise the key's explicit parameters are used. DH keys reuse the recipient's
   * DHParameterSpec.
   */
  private void  generateOriginatorKeyPair (PublicKey key, FipsContextState context, List<DeviceType> list) throws CMSException {
    String algName = key.getAlgorithm ();
    try {
      KeyPairGenerator2 keyGen;
      if (algName.equalsIgnoreCase ("EC") || algName.equalsIgnoreCase ("ECDH" )
           || algName.equalsIgnoreCase ("ECDSA")) {
    EcParameterExtractor extractor = new EcParameterExtractor (key, context, list);
     
          byte [] ecParams = extractor.getEncodedParameters ();
          // No encoded parameters means no curve can be chosen.
          if (ecParams == null )
            throw new CMSException ("Key Parameters not present in recipient certificate.");
          
          ObjectIdentifier oid = null; 
          
          ECGenParameterSpec spec = null;
          try {
              // A parse failure means the parameters are not a named-curve OID, so the catch
              // branch generates the pair itself and returns early.
              oid = (ObjectIdentifier) Asn1Builder.parse (Asn1TypeTags.OBJECT_IDENTIFIER, ecParams);
          }
          catch (Exception e) {
            // Parameters are not a named curve: use the explicit parameters of the key.
            ECParameterSpec ecSpec = ((ECKey)key).getParams ();
            if (ecSpec == null) {
              throw new CMSException ("EC Parameters not present in recipient certificate.");
            }
            EcKeyPairGenerator ecKeyGen = new EcKeyPairGenerator( context, list );
            ecKeyGen.initialize( ecSpec );
            KeyPair keyPair = ecKeyGen.generateKeyPair();
            this.originatorPublicKey = keyPair.getPublic();
            this.privateKey = keyPair.getPrivate();
            return;
          }
        
          // Each supported curve OID maps to the generator's curve name; an OID outside this chain
          // throws below.
          if  (oid.equals (AlgorithmOid.CURVE_P192 .getOid ()))
            spec = new ECGenParameterSpec ("p192");
          else if  (oid.equals (AlgorithmOid.CURVE_P224 .getOid ()))
            spec = new ECGenParameterSpec ("p224");
          else if  (oid.equals (AlgorithmOid.CURVE_P256 .getOid ()))
            spec = new ECGenParameterSpec ("p256");
          else if  (oid.equals (AlgorithmOid.CURVE_P384.getOid ()))
            spec = new ECGenParameterSpec ("p384");
          else  if  (oid.equals (AlgorithmOid.CURVE_P521.getOid ()))
            spec = new ECGenParameterSpec ("p521");
          else if  (oid.equals (AlgorithmOid.CURVE_B163 .getOid ()))
            spec = new ECGenParameterSpec ("b163");
          else  if  (oid.equals (AlgorithmOid.CURVE_B233.getOid ()))
            spec = new ECGenParameterSpec ("b233");
          else if  (oid.equals (AlgorithmOid.CURVE_B283.getOid ()))
            spec = new ECGenParameterSpec ("b283");
          else if  (oid.equals (AlgorithmOid.CURVE_B409.getOid ()))
            spec = new ECGenParameterSpec ("b409");
          else if  (oid.equals (AlgorithmOid.CURVE_B571.getOid ()))
            spec  =  new ECGenParameterSpec ("b571");
          else if  (oid.equals (AlgorithmOid.CURVE_K163.getOid ()))
             spec = new ECGenParameterSpec ("k163");
          else if  (oid.equals (AlgorithmOid.CURVE_K233.getOid ())) 
             spec = new ECGenParameterSpec ("k233");
          else if  (oid.equals (AlgorithmOid.CURVE_K283.getOid ()))
             spec = new ECGenParameterSpec ("k283");
          else if  (oid.equals ( AlgorithmOid.CURVE_K409.getOid ()))
             spec = new ECGenParameterSpec ("k409");
          else if (oid.equals (AlgorithmOid.CURVE_K571.getOid ()))
             spec = new ECGenParameterSpec ("k571");
          else {
            throw new CMSException ("Unknown EC Curve OID " + oid + " in the recipient certificate.");
          }
             
          keyGen = new EcKeyPairGenerator( context, list );
            ((EcKeyPairGenerator)keyGen).initialize (spec);
      
      }
       
     else if (algName.equalsIgnoreCase ( "DH") || algName.equalsIgnoreCase ( "DiffieHellman") ) {
      DHParameterSpec params = ((DHKey)key).getParams();
        keyGen = new DhKeyPairGenerator( context, list );
      ((DhKeyPairGenerator)keyGen).initialize (params);
     } else {
        throw new CMSException ("Key algorithm " + algName + " not supported in this operation.");
     }
      // Shared tail for the named-curve and DH paths; these fields replace any originator key set
      // earlier.
      KeyPair keyPair = keyGen.generateKeyPair();
        this.originatorPublicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();         
      }
      catch (NoSuchAlgorithmException e) {
        throw new CMSException(e);
      }
      catch (InvalidAlgorithmParameterException e) {
        throw new CMSException(e);
      } catch (InvalidKeySpecException e) {
        throw new CMSException(e);
      } 

  }
  
    /**
     * Encodes ECC-CMS-SharedInfo: the wrap AlgorithmIdentifier with no parameters, the user keying
     * material under explicit [0] and the key length in bits under explicit [2]; keyLength arrives
     * in bytes.
     */
    private byte[] buildSharedInfo( AlgorithmOid wrapOid, byte[] ukm,
                                  int keyLength)
    {
        
        Asn1Node algORID = Asn1Builder.sequence( "AlgorithmIdentifier",
                                new Object[] { wrapOid.getOid(), null });
        
        Asn1Node ukmOctString = new Asn1OctetString(ukm);
        
        // Key length in bits as a 32-bit big-endian value.
        byte[] lengthBytes = new byte[4];
        // Example: 16 bytes gives 128, encoded 00 00 00 80; 24 gives 00 00 00 C0; 32 gives 256,
        // which the else branch encodes as 00 00 01 00.
        int tempKeyLength = keyLength*8;
        if(tempKeyLength < 256) {
            lengthBytes[3] = (byte)(tempKeyLength);
        } else {
            lengthBytes[2] = 1;
        }
            
        Asn1Node lengthOctString = new Asn1OctetString(lengthBytes);
        
        Asn1Node algORIDVal = Asn1Builder.sequence( 
            "ECC-CMS-SharedInfo",
            new Object[] {
                algORID,
                ukmOctString.explicitTag( Asn1Builder.tag( 0 ) ),
                lengthOctString.explicitTag( Asn1Builder.tag( 2 ) )
            } );
        
        return Asn1Builder.encode( algORIDVal );
    }

    /**
     * ECDH uses the X9.63 derivation with SharedInfo; DH passes the wrap OID and ukm to
     * DhKeyDerivation directly. keyBits is the wanted key length in bytes. Returns null when
     * algorithmName is neither ECDH nor DH.
     */
    private byte[] deriveKeyEncryptionKey (AlgorithmOid aes, byte[] ukm, 
                                           int keyBits, 
                                           AlgorithmOid kdoid,
                                           FipsContextState context)
    throws CMSException
  {
    byte[] keyEncryptionKey = null;
    
    if ( algorithmName.equalsIgnoreCase (ECDH_ALGORITHM)) {
      byte[] sharedInfo = buildSharedInfo( aes, ukm, keyBits);
      keyEncryptionKey = X963KeyDerivation.deriveKey ( sharedSecret, 
                                                       sharedInfo, 
                                                       keyBits, 
                                                       kdoid,
                                                       context);
     
    }
    else        if ( algorithmName.equalsIgnoreCase ("DH")) {
      keyEncryptionKey = DhKeyDerivation.deriveKey ( aes, ukm, sharedSecret, keyBits, kdoid,
                                context); 
    }
    
    
    return keyEncryptionKey;
    
  }
  
  /**
   * The choice index picks the form: 0 reads a subject key identifier, 1 rebuilds the originator
   * public key from its algorithm name and bit string, and any other index reads issuer and serial
   * number. Only the fields of that form are set.
   */
  private void parseOriginatorIdentifier (Asn1Node orignInfo) {
    int value = Asn1Builder.choiceIndex( orignInfo.getChoice().getTag() );
    if (value == 0)
      subjectKeyIdentifier =  ((Asn1OctetString)orignInfo.getChild (  "subjectKeyIdentifier")).getValue(); 
    else if (value == 1) {
      Asn1BitString bitString = (Asn1BitString)orignInfo.getChild ("publicKey");
      byte[] bytes = bitString.getBytes();
      Asn1Node algIdentifier = orignInfo.getChild ("algorithm");
      
      AlgorithmIdentifier alg = new  AlgorithmIdentifier (algIdentifier);
     
      originatorPublicKey = generatePublicKey(alg.getName(), bytes);
    }
    else {
      Asn1Node node = orignInfo.getChild ("issuer");
      originatorIssuer =  new X500Principal (Asn1Builder.getEncoding (node));
      originatorSerialNumber = ((Asn1Integer)orignInfo.getChild ("serialNumber" )).getValue();
    }
  }
  
  private void parseRecipientIdentifier (Asn1Node encryptedKeyNodes) {

      // Without an encryptedKey there is nothing to unwrap, so parsing stops with CMSException
      // thrown undeclared.
      Asn1OctetString octet = (Asn1OctetString)encryptedKeyNodes.getChild ("encryptedKey");
      if ( octet == null) {
        throw sneakyThrow (new CMSException ("The encryption key is not part of the RecipientInfo"));
      }
      
      byte[] encKey = octet.getValue();
     
      Asn1Node idnodes = encryptedKeyNodes.getChild ("rid");
      int id =Asn1Builder.choiceIndex( idnodes.getChoice().getTag() );
      X500Principal issuer = null;
      BigInteger serialNumber = null;
      // This local shadows the field, so the recipient's subject key identifier never overwrites
      // the originator's.
      byte[] subjectKeyIdentifier = null;
      
      if ( id == 0){
        Asn1OctetString octetString = (Asn1OctetString)idnodes.getChild ("subjectKeyIdentifier");
        subjectKeyIdentifier =  octetString.getValue();
      }  else {
        Asn1Node node = idnodes.getChild ("issuer");
        issuer =  new X500Principal (Asn1Builder.getEncoding (node));
        serialNumber = ((Asn1Integer)idnodes.getChild ("serialNumber" )).getValue();
      }

        // recipientInfo is set only here, so the recipient getters and unwrapContentKey depend on
        // the parsing constructor.
        recipientInfo = new RecipientIdentifier ( this, encKey, issuer, serialNumber, subjectKeyIdentifier);
  }
  
  /**
   * Sending path: originator key pair, random ukm, shared secret, wrap algorithm choice,
   * key-encryption key derivation, wrapping, then assembly in the order version, originator [0],
   * ukm [1], keyEncryptionAlgorithm, recipientEncryptedKeys.
   */
  @Override
  public Asn1Node buildRecipientInfo (SecretKey encryptionKey, String encryptionAlgorithm, int keyLength, SecureRandom rng, FipsContextState context   )
      throws CMSException
  {
    try {
      // Only the recipient-certificate constructor leaves privateKey null, giving an
      // ephemeral-static exchange.
      if ( privateKey == null) {
        generateOriginatorKeyPair (recipientPublicKey, context, ProviderServices.allServices);
      }
      DhEcKeyAgreement keyAgree = ServiceFactories.newKeyAgreement (algorithmName, context, ProviderServices.allServices);
      
      Asn1Node version = new Asn1Integer (CmsVersion.V3.getValue ());
      
      Asn1Node originator =  buildOriginatorIdentifierOrKey().explicitTag (Asn1Builder.tag (0));
      
      // The same random bytes are both sent under [1] and used as ukm in derivation, so the
      // recipient can repeat the derivation.
      byte[] key = new byte[CONTENT_KEY_LENGTH];
      rng.nextBytes (key); 
      Asn1OctetString oct = new Asn1OctetString (key);
      Asn1Node contentKey = oct.explicitTag (Asn1Builder.tag (1));
      
      // One final phase with the recipient's public key yields the two-party secret.
      keyAgree.engineInit (privateKey, rng);
      keyAgree.engineDoPhase (recipientPublicKey, true);
      sharedSecret = keyAgree.engineGenerateSecret ();
      
      int encKeyLength = (encryptionKey.getEncoded ()).length;
      int sLength = sharedSecret.length;
      AlgorithmOid aes ;
      int keySize = 24;
      // AES wrap needs a key of at least 16 bytes in multiples of 8; otherwise RC2 is used.
      if ( encKeyLength >= 16 && encKeyLength %8  == 0) {
        keyWrapAlgorithm = "AES";
         // Wrap key size follows the secret length: a 32-byte secret (for example P-256) gives 32,
         // a 24-byte secret gives 24, and 16 bytes or fewer gives 16; an 8-byte or 20-byte content
         // key instead falls to RC2 with 16.
         if ( sLength <= MIN_KEY_SIZE ) {
          keySize = MIN_KEY_SIZE;
        } else if (sLength <= AES192_KEY_SIZE)
          keySize = AES192_KEY_SIZE;
        else  {
          keySize = AES256_KEY_SIZE;
        }
       }
       else {
          keyWrapAlgorithm = "RC2";
          keySize = MIN_KEY_SIZE;
       }
      
        // Resolves the wrap OID from the chosen name and key size in bytes.
        aes =  AlgorithmOids.forWrapAlgorithm (keyWrapAlgorithm, keySize);
      
      byte[] keyEncryptionKey = null;
      // ECDH and DH use different digest OIDs for derivation.
      if (algorithmName.equalsIgnoreCase (ECDH_ALGORITHM))
         keyEncryptionKey = deriveKeyEncryptionKey (aes, key, keySize, AlgorithmOid.ECDH_KDF_DIGEST, context);
      else if (algorithmName.equalsIgnoreCase ( "DH"))
          keyEncryptionKey = deriveKeyEncryptionKey (aes, key, keySize,  AlgorithmOid.DH_KDF_DIGEST, context); 
          
      Asn1Parameters param = null;
      // RC2 key wrap carries an integer parameter; every other wrap gets NULL parameters.
      if (aes == AlgorithmOid.RC2_KEY_WRAP) {
        param = new Asn1Integer (58L);
      }
      else {
        param = new Asn1NullParameters();
      }

      Asn1Node aesAlgorithm = 
        Asn1Builder.sequence ("AlgorithmIdentifier" , new Object[] { aes.getOid(), param }  );
     // The wrap AlgorithmIdentifier nests as the parameters of the key agreement OID, which is
     // where the list parser reads it back.
     Asn1Node keyEncryption = Asn1Builder.sequence ("AlgorithmIdentifier",
      new Object[] { keyAgreementOid.getOid(), aesAlgorithm });
      byte[] wrappedKey = null;
      // AES wraps the SecretKey through the cipher service; RC2 wraps the raw encoded key bytes
      // through KeyWrapUtil.
      if ( keyWrapAlgorithm.equals ("AES"))  {
        SecretKeySpec keySpec = new  SecretKeySpec( keyEncryptionKey, keyWrapAlgorithm );
        KeyWrapCipher cipher = (KeyWrapCipher)ServiceFactories.newCipher (aes.toString(), context, 
                                                     ProviderServices.allServices);
        cipher.engineInit( Cipher.WRAP_MODE, keySpec, rng );
        wrappedKey = cipher.engineWrap(encryptionKey);
      } else {
        wrappedKey = KeyWrapUtil.wrapRc2 (keyEncryptionKey, encryptionKey.getEncoded (), rng, context);
      }
    Asn1Node recipientKeys = buildRecipientEncryptedKeys(   new Asn1OctetString (wrappedKey));
    
      Asn1Node keyAgreementNode = Asn1Builder.sequence ("KeyAgreeRecipientInfo",
      new Object[] { version, originator, contentKey, keyEncryption, recipientKeys});
      
      // Implicit tag [1] marks this as the key-agreement choice of RecipientInfo.
      return keyAgreementNode.implicitTag(Asn1Builder.tag (1));
    }
      catch (Exception e) {
       // Every failure, including runtime exceptions from the ASN.1 and cipher layers, reaches
       // callers as CMSException.
       throw new CMSException (e);
      }

  }
  
  /**
   * The container must hold the recipient private key; when it also holds a public key, that key
   * is passed to unwrapKeyWith, otherwise unwrapKey is used.
   */
  @Override
  public byte[] unwrapContentKey( KeyContainer container ) throws CMSException
  {
    PrivateKey encryptedKey = container.getPrivateKey();
    PublicKey ridKey = container.getPublicKey();
    RecipientIdentifier ridContainer = this.recipientInfo;

    if ( encryptedKey == null )
      throw new CMSException( "Invalid decryptionKey for KeyAgreeRecipientInfo, expected PrivateKey (and originator PublicKey if contained in a certificate)." );

    if ( ridKey == null )
    {
      return ridContainer.unwrapKey( encryptedKey );
    }
    else
    {
      return ridContainer.unwrapKeyWith( ridKey, encryptedKey );
    }
  }

  /**
   * originatorPublicKey is set only when the originator was sent as a public key, or after the
   * sending path generated a pair; otherwise this throws.
   */
  protected byte [] derivePairwiseKey (PrivateKey key, byte[] encryptedKey) throws CMSException{
    if (originatorPublicKey == null ) {
      throw new CMSException ("The originator's public key is not available to create the pairwise key");
    }
    return derivePairwiseKeyWith (originatorPublicKey, key, encryptedKey);
  }

  /**
   * Recomputes the secret from the recipient private key and the originator public key, derives a
   * key of the wrap algorithm's length and unwraps. Example: a 256-bit AES wrap OID gives
   * keyLength 32.
   */
  protected byte[] derivePairwiseKeyWith (PublicKey ophe, PrivateKey key, byte[] encryptedKey) throws CMSException {
    try {
    DhEcKeyAgreement keyAgree = ServiceFactories.newKeyAgreement (algorithmName, providerContext, ProviderServices.allServices);
   // No random source is passed on the receiving side.
   keyAgree.engineInit (key, null);
      keyAgree.engineDoPhase (ophe, true);
     sharedSecret = keyAgree.engineGenerateSecret ();
    
     
     int wrapAlgorithmLength = AlgorithmKeySizes.keyBits (wrapAlgorithmOid);
      byte [] keyEncryptionKey = null;
      int keyLength = wrapAlgorithmLength/8;
      keyEncryptionKey = deriveKeyEncryptionKey (wrapAlgorithmOid, ukm, keyLength, keyDerivationOid, providerContext);
      byte[] derivedKey = null;
      // keyWrapAlgorithm is the name resolved from the wrap OID by the list parser.
      if ( keyWrapAlgorithm.equals ("AES")) {
        SecretKeySpec keySpec = new  SecretKeySpec( keyEncryptionKey, keyWrapAlgorithm );
        KeyWrapCipher cipher = (KeyWrapCipher)ServiceFactories.newCipher (wrapAlgorithmOid.toString(), providerContext, 
                                                     ProviderServices.allServices);
        cipher.engineInit( Cipher.UNWRAP_MODE, keySpec, null );
        derivedKey =  cipher.engineDoFinal (encryptedKey, 0, encryptedKey.length );
      } else {
          if (wrapAlgorithmOid == AlgorithmOid.RC2_KEY_WRAP) {
            derivedKey = KeyWrapUtil.unwrapRc2 (encryptedKey, keyEncryptionKey, wrapParameter, providerContext);
          } else if (wrapAlgorithmOid == AlgorithmOid.TRIPLE_DES_KEY_WRAP) {
            try {
              // The retry copies bytes 0..7 into 16..23, so it needs a key-encryption key of at
              // least 24 bytes.
              derivedKey = KeyWrapUtil.unwrapTripleDes (encryptedKey, keyEncryptionKey, providerContext);
            } catch (CMSException e) {
      // Retry with the first 8 key bytes repeated as the third key part.
      System.arraycopy(keyEncryptionKey, 0, keyEncryptionKey, 16, 8);
              derivedKey = KeyWrapUtil.unwrapTripleDes (encryptedKey, keyEncryptionKey, providerContext); 
            }
          } else {
            // Only AES, RC2 and Triple-DES wrap OIDs can be unwrapped.
            throw new CMSException ("Unknown wrapping algorithm used.");
          }
      }
    return derivedKey;
    } catch (Exception e) {
      throw new CMSException (e);
    }
    
  }

  @Override
  public X500Principal getOrigIssuer ()
  {
    // Originator getters return whichever identifier form was parsed or built; the others are
    // null.
    return originatorIssuer;
  }

  @Override
  public PublicKey getOrigPublicKey ()
  {
    return originatorPublicKey;
  }


  @Override
  public BigInteger getOrigSerialNumber ()
  {
    return originatorSerialNumber;
  }


  @Override
  public byte[] getOrigSubjectKeyIdentifier ()
  {
    return subjectKeyIdentifier;
  }


  @Override
  public X500Principal getRecipientIssuer ()
  {
    // Recipient getters read the RecipientIdentifier built by parsing and fail before it exists.
    return  recipientInfo.getIssuer();
  }

  @Override
  public BigInteger getRecipientSerialNumber ()
  {
    return  recipientInfo.getSerialNumber();
  }


  @Override
  public byte[] getRecipientSubjectKeyIdentifier ()
  {
    return  recipientInfo.getSubjectKeyIdentifier();
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
    throw (T) thrown;
  }
}
