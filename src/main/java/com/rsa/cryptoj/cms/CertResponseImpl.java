package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * An internal implementation of the CertResponse class.
 */
public class CertResponseImpl implements CertResponse
{
    /**
     * Publish action code.
     */
    private static final int PUBLISH_ACTION     = 1;
    
    /**
     * No publish action code.
     */
    private static final int NO_PUBLISH_ACTION  = 0;
    
    /**
     * The status information of the request.
     */
    private StatusInfo          statusInfo;
    
    /**
     * The certificate contained in the successful response. This can be null.
     */
    private X509Certificate     certificate;
    
    /**
     * The private key in the response. This can be null.
     */
    private Asn1Node2              privateKeyElement;
    
    /**
     * A flag for if the certificate was encrypted.
     */
    private boolean             encrypted;
    
    /**
     * The encrypted certificate in the response. This value would only be available if the response was encrypted.
     */
    private Asn1Node2              encryptedCertElement;
    
    /**
     * A flag for if the server published the cert in the response.
     */
    private boolean             published;
    
    /**
     * The published locations of the certificate in the response.
     */
    private List<GeneralName>   pubLocations;
    
    /**
     * The response info name/value pairs in the response.
     */
    private Map<String, String> responseInfo;
    
    /**
     * A flag for if the response contains cert data.
     */
    private boolean             hasCertData;
    
    /**
     * CryptoContext for this object.
     */
    private final FipsContextState context;
    
    /**
     * The request id of the response.
     */
    private final BigInteger    requestId;

    /**
     * Constructor.
     * 
     * @param context
     *            the CryptoContext for this response.
     * @param elem
     *            the ASN.1 structure containing the CertResponse value.
     */
    CertResponseImpl(FipsContextState context, Asn1Node2 elem)
    {
        this.context = context;
        // The fields are parsed in element order. Status must come before cert data, because
        // parseCertData checks statusInfo.
        this.requestId = ((Asn1Integer) elem.getElement(0)).toBigInteger();

        parseStatus(elem.getElement(1));
        parseCertData(elem.getElement(2));
        parseResponseInfo(elem.getElement(3));
    }

    /**
     * Private method to parse the response info element.
     * 
     * @param elem
     *            the element to parse. If null, this method returns immediately.
     */
    private void parseResponseInfo(Asn1Node2 elem)
    {
        // An absent element leaves responseInfo null.
        if (elem == null)
        {
            return;
        }

        // A tagged value is first decoded from its octets as a string
        String encodedInfo;
        // A tagged element's octets are decoded as a UTF-8 string. Any other element is used
        // through its string form.
        if (elem.getType() instanceof Asn1Tag)
        {
            try
            {
                encodedInfo = Asn1Builder.createValue(Asn1Types.UTF8_STRING, ((Asn1OctetString) elem).getOctets()).toString();
            }
            catch (Asn1Exception ex)
            {
                throw new CMPInvalidResponseException("Invalid response info contained in CMP response.");
            }
        }
        else
        {
            encodedInfo = elem.toString();
        }

        // Parse the info string into name/value pairs
        try
        {
            responseInfo = CrmfCodec.parseAttributes(encodedInfo);
        }
        catch (CertRequestException ex)
        {
            throw new CMPInvalidResponseException("Invalid response info contained in CMP response.");
        }
    }

    /**
     * Parse the CertData field.
     * 
     * @param n
     *            the element to parse. If null, this method returns immediately.
     */
    void parseCertData(Asn1Node2 n)
    {
        if (n == null)
        {
            // An accepted or granted-with-modification status must carry cert data. Any other
            // status must carry none.
            if (statusInfo.getStatus() == StatusInfo.Status.ACCEPTED
                    || statusInfo.getStatus() == StatusInfo.Status.GRANTED_WITH_MOD)
            {
                throw new CMPInvalidResponseException(
                        "Response contained invalid data: request was accepted but response did not contain certificate/key pair data.");
            }
            return;
        }

        // Verify the status is valid
        if (statusInfo.getStatus() != StatusInfo.Status.ACCEPTED
                && statusInfo.getStatus() != StatusInfo.Status.GRANTED_WITH_MOD)
        {
            throw new CMPInvalidResponseException(
                    "Response contained invalid data: request was rejected but response contained certificate/key pair data.");
        }

        hasCertData = true;

        // Extract the certificate of CertifiedKeyPair.
        int i = 0;
        Asn1Node2 child = n.getElement(i++);
        // A [0] tag means a plain certificate. Anything else is kept encoded as an encrypted
        // certificate until getCertificate(PrivateKey) decrypts it.
        if (child.getType().getExplicitTag() == Asn1Builder.contextTag(0))
        {
            // This is the certificate
            try
            {
                certificate = CertificateDecoder.decodeCertificate(context, ProviderServices.allServices, ((Asn1Constructed) child).toByteBuffer());
            }
            catch (CertificateException ex)
            {
                throw new CMPInvalidResponseException("Response contained invalid certificate.", ex);
            }
        }
        else
        {
            // This is the encrypted cert, we can't parse the element because we don't have
            // key to decrypt right now.
            this.encrypted = true;
            encryptedCertElement = child;
        }

        // Extract the private key if any
        child = n.getElement(i++);
        // The private key stays encoded until getPrivateKey. It is rejected alongside an encrypted
        // certificate, so whenever a key is present the plain certificate was decoded.
        if (child != null)
        {
            this.privateKeyElement = child;
            if (encrypted)
            {
                throw new CMPInvalidResponseException("Unexpected PrivateKey in response.");
            }
        }

        // Extract publication info
        child = n.getElement(i++);
        if (child == null)
        {
            return;
        }

        // Publication info starts with an action that must be 0 (no publish) or 1 (publish).
        int action = ((Asn1Integer) child.getElement(0)).toInt();
        if (action == NO_PUBLISH_ACTION)
        {
            this.published = false;
        }
        else if (action == PUBLISH_ACTION)
        {
            this.published = true;
        }
        else
        {
            throw new CMPInvalidResponseException("Invalid response data: publication info action invalid.");
        }

        // Extract the list of published locations
        Asn1Node2 pubInfos = child.getElement(1);
        // Without a location list, pubLocations stays null. With one, the action must be publish.
        if (pubInfos == null)
        {
            return;
        }
        if (action == NO_PUBLISH_ACTION && pubInfos != null)
        {
            throw new CMPInvalidResponseException("Invalid CMP response: contained publication info but indicated no publication.");
        }

        List<GeneralName> publocs = new ArrayList<GeneralName>();
        for (i = 0; i < pubInfos.size(); i++)
        {
            // Element 1 of each entry is its location. Entries without one are skipped.
            child = pubInfos.getElement(i).getElement(1);
            if (child != null)
            {
                publocs.add(new GeneralName(Asn1Builder.encode(child)));
            }

        }

        this.pubLocations = Collections.unmodifiableList(publocs);
    }

    boolean isEncrypted()
    {
        return encrypted;
    }

    /**
     * Parse a PKIStatusInfo element.
     * 
     * @param elem
     *            the element.
     */
    void parseStatus(Asn1Node2 elem)
    {
        statusInfo = CertificateConverter.toStatusInfo(elem);
    }

    boolean hasCertificateData()
    {
        return hasCertData;
    }

    boolean hasPrivateKey()
    {
        return this.privateKeyElement != null;
    }

    @Override
    public X509Certificate getCertificate()
    {
        return certificate;
    }

    @Override
    public X509Certificate getCertificate(PrivateKey encryptionKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        // A null key returns the plain certificate, or throws if there is none. A non-null key
        // decrypts encryptedCertElement when the certificate was encrypted.
        if (encryptionKey == null && certificate == null)
        {
            throw new IllegalArgumentException("Certificate was encrypted, a decryption key is required.");
        }
        if (encryptionKey == null || !encrypted)
        {
            return certificate;
        }

        return CrlEntryEncoder.decryptCertificate(context, encryptionKey, encryptedCertElement);
    }

    @Override
    public PrivateKey getPrivateKey(PrivateKey decryptionKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        if (privateKeyElement == null)
        {
            throw new IllegalArgumentException("private key was not contained in this response.");
        }
        if (decryptionKey == null)
        {
            throw new IllegalArgumentException("key required to decrypt the private key value.");
        }

        // certificate is set whenever privateKeyElement is, because parseCertData rejects a key
        // alongside an encrypted certificate.
        return CrlEntryEncoder.decryptPrivateKey(context, decryptionKey, privateKeyElement, certificate.getPublicKey().getAlgorithm());
    }

    @Override
    public List<GeneralName> getPubLocations()
    {
        return pubLocations;
    }

    @Override
    public BigInteger getRequestID()
    {
        return this.requestId;
    }

    @Override
    public Map<String,String> getResponseInfo()
    {
        return responseInfo;
    }

    @Override
    public StatusInfo getStatusInfo()
    {
        return statusInfo;
    }

    @Override
    public boolean isPublished()
    {
        return published;
    }
}
