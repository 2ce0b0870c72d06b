package com.rsa.cryptoj.cms;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A class used to define certificate credential types.
 */
public final class CertificateCredential extends CredentialBase
{
    /**
     * This is the identifier being used for the credential.
     */
    private Asn1Node identifier;

    /**
     * This is the certificate being stored.
     */
    private final X509Certificate certificate;

    /**
     * Construct a new certificate credential.
     */
    CertificateCredential(X509Certificate certificate, String label,
        FipsContextState settings, List<DeviceType> recipients) throws CertificateEncodingException
    {
        // The base constructor must run first so the label, settings and recipients used by
        // buildCertificateObject are set.
        super(label, settings, recipients);

        this.certificate = certificate;

        // The identifier is built once when constructed; later label changes do not update it.
        initIdentifier();
    }

    /**
     * Initialize the identifier for this certificate.
     */
    private void initIdentifier() throws CertificateEncodingException
    {
        // Certificate credentials always store the auth flag as true.
        identifier = buildCertificateObject(label, certificate, true);
    }

    /**
     * Get the certificate stored for this credential.
     * @return the stored certificate
     */
    X509Certificate getCertificate()
    {
        // The stored certificate is returned, not a copy.
        return certificate;
    }

    /**
     * Get the identifier being used to access the credential.
     * @return the identifier 
     */
    Asn1Node getIdentifier()
    {
        return identifier;
    }
}
