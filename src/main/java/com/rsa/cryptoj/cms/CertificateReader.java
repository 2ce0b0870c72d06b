package com.rsa.cryptoj.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * This is responsible for reading a certificate, decrypting if necessary.
 */
public abstract class CertificateReader extends EnvelopeDecryptor
{
    /**
     * Single "instance" of a non-encrypted reader.
     */
    final static CertificateReader plainReader = new PlainCertificateReader();

    /**
     * Single "instance" of an encrypted reader.
     */
    final static CertificateReader decryptingReader = new DecryptingCertificateReader();

    /**
     * Read the certificate from the given node.
     * @param contentNode the node from which we will read the certificate data
     * @param password the key to use in decrypting the certificate data
     * @param settings the related context state settings
     * @param recipients the list of devices to use in decryption
     * @return the certificate, or null if there is no data to read
     * @throws IOException if an exception occurs
     */
    abstract X509Certificate readCertificate(Asn1Node contentNode, char[] password, FipsContextState settings,
            List<DeviceType> recipients) throws IOException;

    /**
     * Reader for certificate data stored unencrypted; the node must be an Asn1Constructed whose
     * content is the certificate encoding, otherwise the cast fails.
     */
    private static class PlainCertificateReader extends CertificateReader
    {
        /**
         * {@inheritDoc}
         */
        @Override
        X509Certificate readCertificate(Asn1Node contentNode, char[] password, FipsContextState settings,
                List<DeviceType> recipients) 
        {
            // A new factory is built per call so each read uses the caller's settings and
            // recipients.
            JavaCertificateFactory fact = new JavaCertificateFactory(settings, recipients);
            return (X509Certificate)fact
                .engineGenerateCertificate(new ByteArrayInputStream(((Asn1Constructed)contentNode).getContent()));
        }

    }

    /**
     * Reader for certificate data held in a password-protected envelope.
     */
    private static class DecryptingCertificateReader extends CertificateReader
    {
        /**
         * {@inheritDoc}
         */
        @Override
        X509Certificate readCertificate(Asn1Node contentNode, char[] password, FipsContextState settings,
                List<DeviceType> recipients) throws IOException
        {
            JavaCertificateFactory fact = new JavaCertificateFactory(settings, recipients);

            // The password is only used here; the plain reader ignores it.
            byte []data = decryptWithPassword(password, settings, contentNode);

            // A null result from decryption is passed on as null rather than parsed.
            return data != null ? (X509Certificate)fact
                .engineGenerateCertificate(new ByteArrayInputStream(data)) : null;
        }
    }
}
