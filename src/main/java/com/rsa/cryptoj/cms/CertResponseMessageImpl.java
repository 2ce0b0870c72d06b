package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.CertResponseMessage;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of CertResponseMessage.
 */
public class CertResponseMessageImpl extends AbstractCmpResponse implements CertResponseMessage
{
    /**
     * The type of the response message.
     */
    private CMPMessage.Type    messageType;

    /**
     * The listing of certificate responses.
     */
    private List<CertResponse> certResponses;

    /**
     * CA certificates in the response.
     */
    private List<X509Certificate> caCertificates;

    /**
     * Constructor.
     * 
     * @param context
     *            the crypto context.
     * @param seq
     *            the ASN.1 structure.
     * @param action
     *            the CMP action code of the message.
     * @param nonce
     *            the nonce bytes.
     */
    public CertResponseMessageImpl(FipsContextState context, Asn1Node2 seq, int action, byte nonce[])
    {
        // The body is element 1 of seq. Its element 0 holds the optional CA certificates and
        // element 1 the responses.
        super(context, seq, nonce);
        
        setMessageType(action);

        // Extract the body
        Asn1Node2 body = seq.getElement(1);

        // Extract the CA certificates if any
        parseCaCertificates(body.getElement(0));

        // Extract the CertResponse element
        parseCertResponses(body.getElement(1));
    }

    /**
     * Private method to set the message type based on the input action.
     * 
     * @param action
     *            the CMP action code.
     */
    private void setMessageType(int action)
    {
        // Only actions 1, 3 and 8 are mapped. Any other action leaves messageType null.
        // InitializationRequest expects 1 and KeyUpdateRequest expects 8.
        switch (action)
        {
            case 1:
                messageType = CMPMessage.Type.INITIALIZATION_RESPONSE;
                break;
            case 3:
                messageType = CMPMessage.Type.CERTIFICATION_RESPONSE;
                break;
            case 8:
                messageType = CMPMessage.Type.KEY_UPDATE_RESPONSE;
                break;
        }
    }

    /**
     * Private method to extract all the CertResponse objects from the ASN.1 sequence.
     * 
     * @param seq
     *            the ASN.1 sequence in the body of the message.
     */
    private void parseCertResponses(Asn1Node2 seq)
    {
        int num = seq.size();
        // Exactly one or two responses are accepted; any other count throws. So getCertResponse
        // always has an element 0.
        if (num != 1 && num != 2)
            throw new CMPInvalidResponseException("Response contained invalid number of CertResponses.");

        List<CertResponse> certResps = new ArrayList<CertResponse>();
        certResps.add(new CertResponseImpl(context, seq.getElement(0)));

        if (num == 2)
        {
            certResps.add(new CertResponseImpl(context, seq.getElement(1)));
        }

        certResponses = Collections.unmodifiableList(certResps);
    }

    /**
     * Private methods to extract all the certificates in the ASN.1 sequence.
     * 
     * @param seq
     *            the sequence containing the certificates. If null, there are no certificates present in the message.
     */
    private void parseCaCertificates(Asn1Node2 seq)
    {
        // With no certificate sequence, caCertificates stays null, and getCACertificates returns
        // null rather than an empty list.
        if (seq == null)
        {
            // No certificates were in the message
            return;
        }

        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        for (int i = 0; i < seq.size(); i++)
        {
            try
            {
                Asn1Constructed n = (Asn1Constructed) seq.getElement(i);
                certificates.add(CertificateDecoder.decodeCertificate(context, ProviderServices.allServices, n.toByteBuffer()));
            }
            catch (CertificateException ex)
            {
                // Only decoding failures are wrapped. The cause is kept for the caller.
                throw new CMPInvalidResponseException("Invalid certificates encountered.", ex);
            }
        }

        this.caCertificates = Collections.unmodifiableList(certificates);
    }

    @Override
    public List<X509Certificate> getCACertificates()
    {
        return this.caCertificates;
    }

    @Override
    public CertResponse getCertResponse()
    {
        return this.certResponses.get(0);
    }

    @Override
    public List<CertResponse> getCertResponseList()
    {
        return this.certResponses;
    }

    @Override
    public CMPMessage.Type getMessageType()
    {
        return this.messageType;
    }
}
