/*
 * Holds a certificate and its private key together, as returned by Pkcs12Utils.parsePkcs12. Both
 * fields are set only by the constructor, which takes the certificate first.
 */
package net.obralix.csr;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertificateKeyPair {
    private PrivateKey privateKey;
    private X509Certificate certificate;

    public CertificateKeyPair(X509Certificate certificate, PrivateKey privateKey) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
