package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.KeyTransRecipientInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * A Key Transport RecipientInfo.
 *
 * Decrypts the encrypted content key with a private key, and wraps
 * content keys with the recipient's public key.
 */
public class KeyTransRecipientInfoImpl
    implements RecipientInfo2, KeyTransRecipientInfo
{
  private static final String recipientIdLabel = "RecipientIdentifier";
  private static final String issuerSerialLabel = "IssuerAndSerialNumber";
  private static final String nameLabel = "Name";

  /**
   * Context for decrypting content
   */
  private ProviderConfig config;

  /**
   * The recipient identifier: either a subject key identifier or
   * an issuer and serial number.
   */
  private final byte[] subjectKeyIdentifier;
  private final X500Principal issuer;
  private final BigInteger serialNumber;

  /**
   * The key encryption algorithm name.
   */
  private final String algorithmName;

  /**
   * The encrypted key.
   */
  private byte[] encryptedKey;

  /**
   * The Encryption algorithm used.
   */
  private AlgorithmOid keyAlgorithm;

  /**
   * The Encryption parameters used.
   */
  private Asn1Node2 keyEncryptionParams;
  
  /**
   * Recipient's Public Key to use for wrapping keys.
   */
  private PublicKey publicKey;

  /**
   * Parses a KeyTransRecipientInfo from the given decoded node. If the
   * chosen rid has tag number 0 it is a subjectKeyIdentifier, otherwise
   * an issuer and serial number is present.
   *
   * @param bei The decoded KeyTransRecipientInfo.
   * @param config Config the provider.
   * @throws CmsWrapperException if the key encryption algorithm is not supported.
   */
  public KeyTransRecipientInfoImpl(Asn1Node2 bei, ProviderConfig config)
  {
    // Initialize members
    this.config = config;
    
    // Get to the rid member
    Asn1Node2 rid = bei.getChild("rid");
    
    // A context tag number of 0 selects the subjectKeyIdentifier alternative; any other tag is
    // read as IssuerAndSerialNumber, so exactly one of the two identifier forms is set and the
    // other stays null.
    if (Asn1Builder.tagNumber(rid.getChoice().getTag()) == 0)
    {
      Asn1OctetString skeyS = (Asn1OctetString)rid.getChild("subjectKeyIdentifier");
      this.subjectKeyIdentifier = skeyS.getOctets();
      this.issuer = null;
      this.serialNumber = null;
    }
    else
    {
      // The issuer Name node is re-encoded to DER so X500Principal can parse it from bytes.
      Asn1Node2 nameEncoded = rid.getChild("issuer");
      byte[] name = Asn1Builder.encode(nameEncoded);
      this.issuer = new X500Principal(name);
      Asn1Integer iSerial = (Asn1Integer)rid.getChild("serialNumber");
      this.serialNumber = iSerial.getValue();
      this.subjectKeyIdentifier = null;
    }
    // Get to the keyEncryptionAlgorithmIdentifier
    Asn1Node2 algorithm = bei.getChild("keyEncryptionAlgorithm");

    // The name lookup uses both the OID and its parameters, so one OID with different parameters
    // can map to different names; a null result means the pair is not supported.
    AlgorithmIdentifier alID = new AlgorithmIdentifier(algorithm);
    this.algorithmName = AlgorithmNames2.nameFor(alID.getOid(), alID.getParameters());
    if (this.algorithmName == null)
    {
      throw new CmsWrapperException("Key Encryption algorithm with OID " + alID.getOid() + " not supported");
    }

    // Get encrypted key bytes.
    Asn1OctetString eKey = (Asn1OctetString)bei.getChild("encryptedKey");
    // The encrypted key is kept as received and is decrypted only when decrypt is called.
    this.encryptedKey = eKey.getOctets();
  }

  /**
   * Builds a RecipientInfo for the given certificate. The key is not
   * wrapped here; that happens in {@link #wrapKey}.
   *
   * @param cert The recipient's public key certificate.
   * @param algorithmName The key encryption algorithm name.
   * @throws CMSException if the algorithm is not supported.
   */

  public KeyTransRecipientInfoImpl(X509Certificate cert, 
                               String  algorithmName)
    throws CMSException
  {
    // Certificates always produce an IssuerAndSerialNumber identifier, so wrapKey will emit
    // version 0 for these instances.
    this.issuer      = cert.getIssuerX500Principal();
    this.serialNumber = cert.getSerialNumber();
    this.algorithmName = algorithmName;
    // get the crypto algorithm and the OID

    String alg = this.algorithmName.toUpperCase();

    // Only the name is looked up here, with its original case; the upper-cased copy is used for
    // the OAEP comparisons below.
    this.keyAlgorithm = CipherParams.getOidByName(algorithmName);

    if (this.keyAlgorithm == null)
    {
      throw new CMSException("Asymmetric algorithm " + this.algorithmName + " not supported");
    }
    // RSAES-OAEP with a hash other than SHA-1 gets explicit OAEP parameters.
    if (this.keyAlgorithm.equals(AlgorithmOid.RSAES_OAEP) && (!alg.equals("RSA/ECB/OAEPWithSHA1andMGF1Padding".toUpperCase())))
    {
      AlgorithmOid hashOid = oaepHashAlgorithm(alg);

      this.keyEncryptionParams = oaepAlgorithmIdentifier(hashOid);
    }
    else
    {
      this.keyEncryptionParams = 
        CipherParams.encodeAlgorithmIdentifier(this.keyAlgorithm, null, null);
    }
    // get the recipient's Public Key.

    this.publicKey = cert.getPublicKey();

    this.subjectKeyIdentifier = null;
  }

  /**
   * Returns an AlgorithmIdentifier node for RSAES-OAEP using the given hash
   * algorithm OID.
   * 
   * @param hashOid
   *          An AlgorithmOid that identifies a SHA hashing algorithm.
   * @return an AlgorithmIdentifier node for RSAES-OAEP
   */
  private Asn1Node2 oaepAlgorithmIdentifier(AlgorithmOid hashOid)
  {
    // Only the hash function field of RSAES-OAEP-params is filled; the two null entries leave the
    // mask generation and source fields absent.
    Asn1Node2 algorithmId = Asn1Builder.create("AlgorithmIdentifier", new Object[] {AlgorithmOid.RSAES_OAEP.toAsn1(),
                                                   Asn1Builder.create("RSAES-OAEP-params",
                                                                 new Object[] {
                                                                               new Object[] {hashOid.toAsn1(), new Asn1NullParameters()},
                                                                               null,
                                                                               null
                                                                 }
                                                   )
    });
    return algorithmId;
  }

  /**
   * Expects the name already upper-cased, since it compares against upper-cased constants.
   */
  private AlgorithmOid oaepHashAlgorithm(String alg) throws CMSException
  {
    // take SHA256 or SHA512 from algorithm string.
    AlgorithmOid hashOid = null;
    if (alg.equals("RSA/ECB/OAEPWithSHA256AndMGF1Padding".toUpperCase()))
    {
      hashOid = AlgorithmOid.SHA256;
    }
    else if (alg.equals("RSA/ECB/OAEPWithSHA512AndMGF1Padding".toUpperCase()))
    {
      hashOid = AlgorithmOid.SHA512;
    }
    else
    {
      throw new CMSException("Encryption Algorithm is not supported: " + alg);
    }
    return hashOid;
  }
  /**
   * Decrypts the encrypted key with the given decryption key.
   *
   * @param controllingKey The private key.
   * @exception CMSException if decryption fails.
   * @return The decrypted key.
   */
  private byte[] decryptWithKey(PrivateKey controllingKey)
    throws CMSException
  {
    // Declared outside the try so the finally block can zeroize the cipher state whether
    // decryption succeeds or fails.
    AbstractRsaCipher rsaCipher = null;

    try
    {
      rsaCipher = (AbstractRsaCipher)ServiceFactories.newCipher(
        algorithmName, config, ProviderServices.allServices);

      // No SecureRandom is passed because decryption does not need randomness.
      rsaCipher.engineInit(Cipher.DECRYPT_MODE, controllingKey, null);

      // Decrypt the key.
      return rsaCipher.engineDoFinal(encryptedKey, 0, encryptedKey.length);
    }
    catch (NoSuchAlgorithmException  e)
    {
      throw new CMSException
        ("Unable to create a cipher for algorithm " + algorithmName);
    }
    catch (InvalidKeyException  e)
    {
      throw new CMSException
        ("Unable to create a cipher for algorithm " + algorithmName);
    }
    catch (Exception       e)
    {
      // Any other failure, such as bad padding, is wrapped with its cause kept.
      throw new CMSException(e);
    }
    finally
    {
      if (rsaCipher != null)
      {
        rsaCipher.zeroize();
      }
    }
  }
  
  /**
   * Decrypts the encrypted key with the given decryption key with an external provider.
   *
   * @param controllingKey   The private key.
   * @param cipherJceProvider The JCE provider to use for the cipher operation.
   * @exception CMSException if decryption fails.
   * @return The decrypted key.
   */
  private byte[] decryptWithProvider(PrivateKey controllingKey, Provider cipherJceProvider)
    throws CMSException
  {
    String transformation;
    // The bare name RSA is mapped to an explicit JCE transformation; the algorithm name is
    // compared ignoring case here.
    if (algorithmName.equalsIgnoreCase("RSA"))
    {
      // Plain RSA maps to the standard JCE PKCS1Padding transformation.
      transformation = "RSA/ECB/PKCS1Padding";
    }
    else
    {
      // The algorithmName is used as the JCE transformation.
      transformation = algorithmName;
    }
    try
    {
      // The caller's provider is used directly, so it must support this exact transformation
      // string.
      Cipher jcaCipher = Cipher.getInstance(transformation, cipherJceProvider);
      jcaCipher.init(Cipher.DECRYPT_MODE, controllingKey);
      return jcaCipher.doFinal(encryptedKey);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      throw new CMSException("NoSuchAlgorithmException creating " + transformation +
                             " cipher using JCE provider: " + cipherJceProvider.getName());
    }
    catch (NoSuchPaddingException nspe)
    {
      throw new CMSException("Invalid cipher padding " + transformation +
                             " for JCE provider: " + cipherJceProvider.getName());
    }
    catch (InvalidKeyException ike)
    {
      throw new CMSException("Invalid key for cipher operation using JCE provider: " +
                             cipherJceProvider.getName());
    }
    catch (IllegalBlockSizeException ibse)
    {
      throw new CMSException("IllegalBlockSizeException creating cipher " + transformation +
                             " using JCE provider: " + cipherJceProvider.getName());
    }
    catch (BadPaddingException bpe)
    {
      throw new CMSException("BadPaddingException creating cipher " + transformation +
                             " using JCE provider: " + cipherJceProvider.getName());
    }
  }

  /**
   * Wraps the given key with the recipient's public key and returns the
   * resulting KeyTransRecipientInfo as an Asn1Node2.
   *
   * @param key                   The content encryption key.
   * @param encryptionIdentifier  Content encryption algorithm (not used).
   * @param keyLength             Length of the symmetric key (not used).
   * @param random                Random source for the key wrap.
   * @param config                Provider configuration for the cipher.
   * @exception                   CMSException if the key cannot be wrapped.
   * @return A KeyTransRecipientInfo node.
   */
  @Override
  public Asn1Node2 wrapKey(SecretKey key, String encryptionIdentifier,
                               int keyLength, SecureRandom random, ProviderConfig config)
    throws CMSException
  {
    // Build the IssuerAndSerialNumber structure
    Asn1Node2 serialName = null;

    // The issuer and serial number form is used only when both are present; otherwise the subject
    // key identifier is encoded as a [0] tagged OCTET STRING.
    if ((this.issuer != null) && (this.serialNumber != null))
    {
      Asn1Node2 encIssuer = Asn1Builder.decode(nameLabel, 
        this.issuer.getEncoded(), 0);
      
      serialName = Asn1Builder.create(issuerSerialLabel, new Object[] {encIssuer, 
                                     this.serialNumber});
    }        
    else
    {
      serialName = new Asn1OctetString(this.subjectKeyIdentifier);
      serialName.setTag(0);
    }

    Asn1Node2 rid = Asn1Builder.createChoice(recipientIdLabel, serialName);

    // Now the encryption part. encrypt the key bytes with the recipient's public key.
    byte[] wrappedKey = null;

    try
    {
      // The content-encryption arguments are not used; the key is wrapped only with this
      // recipient's public key and the stored algorithm name.
      AbstractRsaCipher rsaCipher = 
        (AbstractRsaCipher)ServiceFactories.newCipher(algorithmName, config, ProviderServices.allServices);

      rsaCipher.engineInit(Cipher.ENCRYPT_MODE, this.publicKey, random);

      // The raw encoded bytes of the secret key are what get wrapped.
      byte[] keyBytes = key.getEncoded();
      // Encrypt the key.
      wrappedKey = rsaCipher.engineDoFinal(keyBytes, 0, keyBytes.length);
    }
    catch (Exception e)
    {
      // Any failure in cipher setup or wrapping is reported with this one message, and the cause
      // is not attached.
      throw new CMSException("Unable to create a cipher for algorithm " + algorithmName);
    }

    Asn1OctetString eKey = new Asn1OctetString(wrappedKey);

    // The version is 2 when a subject key identifier is used and 0 for issuer and serial number.
    Asn1Node2 recipientInfo = Asn1Builder.createChoice("CMSRecipientInfo",
        Asn1Builder.create("KeyTransRecipientInfo", new Object[]{         
                     this.subjectKeyIdentifier != null ? 
                       new Asn1Integer(CmsVersion.V2.value()) :
                       new Asn1Integer(CmsVersion.V0.value()),
                     rid,
                     keyEncryptionParams,
                     eKey
    }));

    return recipientInfo;
  }

  /**
   * Decrypts the encrypted key with the given decryption key in a KeyContainer
   *
   * @param  keyContainer The key container.
   *
   * @exception CMSException if the container has no private key or decryption fails.
   * @return The decrypted key bytes.
   */  
  @Override
  public byte[] decrypt(KeyContainer keyContainer) 
    throws CMSException
  {
    PrivateKey controllingKey = keyContainer.getPrivateKey();
    Provider   cipherJceProvider = keyContainer.getCipherJceProvider();

    // Only a private key can decrypt; the JCE provider may be null.
    if (controllingKey == null)
    {
      throw new CMSException("Invalid decryptionKey for KeyTransRecipientInfoImpl, expected PrivateKey.");  
    }
    return decrypt(controllingKey, cipherJceProvider);
}
  
  /**
   * Decrypts the encrypted key with the given decryption key.
   *
   * @param  controllingKey The private key to decrypt with.
   *
   * @param  cipherJceProvider The JCE provider, or null for the built-in cipher.
   * @exception  CMSException if decryption fails.
   * @return     The decrypted key bytes.
   */
  public byte[] decrypt(PrivateKey controllingKey, Provider cipherJceProvider)
    throws CMSException
  {
    // A null provider selects the built-in RSA cipher; otherwise decryption goes through the JCE
    // Cipher of that provider.
    if (cipherJceProvider == null)
    {
      return decryptWithKey(controllingKey);
    }
    return decryptWithProvider(controllingKey, cipherJceProvider);
  }

  /**
   * Return the issuer of the recipient's certificate.
   *
   * @return The issuer, or null if a subject key identifier is used
   */
  @Override
  public X500Principal getIssuer()
  {
    return this.issuer;
  }

  /**
   * Return the RecipientInfo serial number. This is only valid for IssuerAndSerialNumber type.
   *
   * @return The RecipientInfo serial number
   */
  @Override
  public BigInteger getSerialNumber()
  {
    return this.serialNumber;
  }

  /**
   * Return the subject Key Identifier of the recipient.
   *
   * @return The subject Key Identifier
   */
  @Override
  public byte[] getSubjectKeyIdentifier()
  {
    return this.subjectKeyIdentifier;
  }
}
