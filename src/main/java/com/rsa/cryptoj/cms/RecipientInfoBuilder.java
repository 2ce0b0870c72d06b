/*
 * Builds and parses the recipient-side parts of a CMS enveloping structure. The static helpers
 * build an OriginatorInfo node from certificates and CRLs, and a recipient-infos node from
 * RecipientInfo objects. The instance methods parse those nodes back into certificates, CRLs and
 * RecipientInfo objects, stored in fields for the getters. It also holds an optional raw byte
 * array that clearSensitiveData wipes. The getters return the stored arrays themselves, which stay
 * null until a parse method or a subclass fills them.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.RecipientInfo;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.SecretKey;

public abstract class RecipientInfoBuilder
  extends AuthAttributesCodec
  implements KeyWiper
{
  static final String ORIGINATOR_INFO = "OriginatorInfo";
  static final String AUTH_ATTRIBUTES = "AuthAttributes";
  static final String AUTH_ATTRIBUTES_CONTENT = "AuthAttributes";
  static final String AUTH_ATTRIBUTES_VALUE = "AuthAttributes";
  static final String CMS_RECIPIENT_INFOS = "CMSRecipientInfos";
  private static final String CERTIFICATE_SET = "CertificateSet";
  private static final String REVOCATION_INFO_CHOICES = "RevocationInfoChoices";
  protected RecipientInfo[] recipientInfos;
  protected X509Certificate[] certificates;
  protected X509CRL[] crls;
  private byte[] rawData;
  private boolean rawDataSet;
  private static final String ILLEGAL_VERSION_MESSAGE = "Unable to decode: Illegal RecipientInfo version ";
  
  /**
   * Returns null only when both collections are null; otherwise each missing collection leaves a
   * null part in the OriginatorInfo. Each set is built by name from the items' own encodings, and
   * its child with context tag 0 (certificates) or 1 (CRLs) becomes the field value.
   */
  public static Asn1Node2 buildOriginatorInfo(Collection<? extends Certificate> certs, Collection<? extends CRL> revocationList)
    throws CMSException
  {
    if ((certs == null) && (revocationList == null)) {
      return null;
    }
    Asn1Node2 certificateSet = null;
    Asn1Node2 revocationInfo = null;
    Asn1Node2[] encoded;
    if (certs != null) {
      try
      {
        // The array is sized from the collection and filled in iteration order.
        encoded = new Asn1Node2[certs.size()];
        int i = 0;
        Iterator iterator = certs.iterator();
        while (iterator.hasNext())
        {
          Certificate certificate = (Certificate)iterator.next();
          encoded[(i++)] = new Asn1Constructed(certificate.getEncoded());
        }
        Asn1Node2 certificateSetNode = Asn1Builder.buildNamed("CertificateSet", encoded);
        certificateSet = certificateSetNode.getChildByTag(Asn1Builder.contextTag(0));
      }
      catch (CertificateEncodingException exception)
      {
        throw new CMSException(exception.getMessage());
      }
    }
    if (revocationList != null) {
      try
      {
        encoded = new Asn1Node2[revocationList.size()];
        int j = 0;
        Iterator iterator = revocationList.iterator();
        while (iterator.hasNext())
        {
          // Each CRL must be an X509CRL, or the cast fails with a ClassCastException that is not
          // turned into a CMSException.
          X509CRL crl = (X509CRL)(CRL)iterator.next();
          encoded[(j++)] = new Asn1Constructed(crl.getEncoded());
        }
        Asn1Node2 revocationNode = Asn1Builder.buildNamed("RevocationInfoChoices", encoded);
        revocationInfo = revocationNode.getChildByTag(Asn1Builder.contextTag(1));
      }
      catch (CRLException exception)
      {
        throw new CMSException(exception.getMessage());
      }
    }
    return Asn1Builder.buildNamed("OriginatorInfo", new Object[] { certificateSet, revocationInfo });
  }
  
  /**
   * Each info must be a RecipientInfo2. Each one builds its own node from the same content key,
   * algorithm, key size, random and FIPS state, in array order.
   */
  public static Asn1Node2 encodeRecipientInfos(RecipientInfo[] infos, SecretKey contentKey, String algorithm, int keySize, SecureRandom random, FipsContextState fipsState)
    throws CMSException
  {
    Asn1Node2[] encoded = new Asn1Node2[infos.length];
    for (int i = 0; i < infos.length; i++) {
      encoded[i] = ((RecipientInfo2)infos[i]).createRecipientInfo(contentKey, algorithm, keySize, random, fipsState);
    }
    return Asn1Builder.buildNamed("CMSRecipientInfos", encoded);
  }
  
  public void parseOriginatorInfo(Asn1Node2 originatorInfo)
    throws CMSException
  {
    try
    {
      // Both fields are optional, and a missing one leaves its array as it was.
      Asn1Node2 certsNode = originatorInfo.getField("certs");
      int count = 0;
      if (certsNode != null)
      {
        count = certsNode.size();
        this.certificates = new X509Certificate[count];
        for (int k = 0; k < count; k++)
        {
          Asn1Node2 certificateChoice = certsNode.getElement(k);
          int choice = Asn1Builder.choiceTag(certificateChoice.getType().getImplicitTag());
          // Choice tags 0 through 3 are refused. Any other value is decoded as a certificate from
          // the element's bytes.
          if ((choice >= 0) && (choice <= 3)) {
            throw new CMSException("Certificate is the only type of CertificateChoices supported. The ExtendedCertificate, v1AttrCert, v2AttrCert or other certificate types are not supported.");
          }
          byte[] encoded = ((Asn1Constructed)certificateChoice).getBytes();
          this.certificates[k] = CertificateDecoder.decodeCertificate(ByteBuffer.wrap(encoded));
        }
      }
      Asn1Node2 crlsNode = originatorInfo.getField("crls");
      if (crlsNode != null)
      {
        count = crlsNode.size();
        this.crls = new X509CRL[count];
        for (int n = 0; n < count; n++)
        {
          Asn1Node2 revocationChoice = crlsNode.getElement(n);
          int choice = Asn1Builder.choiceTag(revocationChoice.getType().getImplicitTag());
          // Choice 1 is refused. Any other element is encoded whole and parsed as a CRL.
          if (choice == 1) {
            throw new CMSException("CertificateList is the only type of RevocationInfoChoice supported");
          }
          byte[] encoded = Asn1Builder.toBytes(revocationChoice);
          this.crls[n] = CrlParser.parse(ByteBuffer.wrap(encoded));
        }
      }
    }
    catch (Asn1Exception exception)
    {
      // ASN.1 errors lose their detail here, while certificate and CRL errors are kept as the
      // cause.
      throw new CMSException("Invalid originatorInfo data.");
    }
    catch (CertificateException exception)
    {
      throw new CMSException(exception);
    }
    catch (CRLException exception)
    {
      throw new CMSException(exception);
    }
  }
  
  /**
   * Decodes each element on its own, so one unreadable recipient does not stop the rest. The
   * implicit tag picks the class, and each tag has its own highest accepted version: 16 up to 2, 1
   * up to 3, 2 up to 4 and 3 only 0.
   */
  public void parseRecipientInfos(Asn1Node2 recipientInfosNode, FipsContextState fipsState)
  {
    try
    {
      int count = recipientInfosNode.size();
      Vector recipients = new Vector();
      boolean decodedAny = false;
      CMSException lastError = null;
      for (int j = 0; j < count; j++) {
        try
        {
          Asn1Node2 recipientNode = recipientInfosNode.getElement(j);
          int version = ((Asn1Integer)recipientNode.getField("version")).toInt();
          int tag = Asn1Builder.choiceTag(recipientNode.getType().getImplicitTag());
          if (tag == 16)
          {
            if (version > 2) {
              throw new CmsDecodeException("Unable to decode: Illegal RecipientInfo version " + version);
            }
            recipients.add(new KeyTransRecipientInfoImpl(recipientNode, fipsState));
          }
          else
          {
            if (tag == 1)
            {
              if (version > 3) {
                throw new CmsDecodeException("Unable to decode: Illegal RecipientInfo version " + version);
              }
              KeyAgreeRecipientInfoList keyAgreeList = new KeyAgreeRecipientInfoList(recipientNode, fipsState);
              // One element of this kind can add several recipients to the list.
              recipients.addAll(keyAgreeList.getRecipients());
            }
            else
            {
              Object recipient;
              if (tag == 2)
              {
                if (version > 4) {
                  throw new CmsDecodeException("Unable to decode: Illegal RecipientInfo version " + version);
                }
                recipient = new KekRecipientInfoImpl(recipientNode, fipsState);
                recipients.add(recipient);
              }
              else
              {
                if (tag == 3)
                {
                  if (version > 0) {
                    throw new CmsDecodeException("Unable to decode: Illegal RecipientInfo version " + version);
                  }
                  recipient = new PasswordRecipientInfoImpl(recipientNode, fipsState);
                  recipients.add(recipient);
                }
                else
                {
                  throw new CmsDataException("Unsupported key management algorithm");
                }
              }
            }
          }
          // Reached only when the element was accepted.
          decodedAny = true;
        }
        catch (CmsDecodeException exception)
        {
          // Only these three failure kinds are collected. Any other exception ends the whole parse
          // through the outer catch.
          lastError = exception;
        }
        catch (CmsWrapperException exception)
        {
          lastError = exception;
        }
        catch (CmsDataException exception)
        {
          lastError = exception;
        }
      }
      // If nothing decoded, only the last failure is thrown. Example: three tag-16 elements with
      // versions 5, 1 and 7 keep just the middle one, and if all three fail, the version-7 error
      // is the one thrown.
      if (!decodedAny) {
        throw lastError;
      }
      this.recipientInfos = new RecipientInfo[recipients.size()];
      // The array keeps the order of the input elements, with key-agreement groups expanded in
      // place.
      this.recipientInfos = ((RecipientInfo[])recipients.toArray(this.recipientInfos));
    }
    catch (Throwable thrown)
    {
      // This lets the checked CMSException from above leave the method even though it declares
      // none.
      throw rethrow(thrown);
    }
  }
  
  public void setRawData(byte[] data)
  {
    this.rawData = ArrayCopier.cloneBytes(data);
    // The flag stays true after clearSensitiveData, so hasRawData does not show whether the bytes
    // were wiped.
    this.rawDataSet = true;
  }
  
  public RecipientInfo[] getRecipientInfos()
  {
    return this.recipientInfos;
  }
  
  public X509Certificate[] getCertificates()
  {
    return this.certificates;
  }
  
  public X509CRL[] getCrls()
  {
    return this.crls;
  }
  
  @Override
  public void clearSensitiveData()
  {
    // rawData is the same array that getRawData hands out, so callers holding it share the wiped
    // array.
    KeyWiper.SecretWiper.clear(this.rawData);
  }
  
  public boolean hasRawData()
  {
    return this.rawDataSet;
  }
  
  public byte[] getRawData()
  {
    return this.rawData;
  }
  
  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
}
