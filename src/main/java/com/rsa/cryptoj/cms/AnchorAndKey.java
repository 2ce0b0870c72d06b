package com.rsa.cryptoj.cms;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * Pairs a trust anchor with a public key, plus either a certificate or a CA name that is used to
 * match candidate certificates.
 */
public final class AnchorAndKey {

    private final TrustAnchor anchor;
    private final PublicKey publicKey;
    private final X509Certificate certificate;
    private final X500Principal caPrincipal;

    /**
     * The anchor's trusted certificate is preferred; without one, the anchor's CA name is used.
     * The key is stored as given in both cases.
     */
    public AnchorAndKey(TrustAnchor anchor, PublicKey key) {
        this.anchor = anchor;
        publicKey = key;
        if (anchor.getTrustedCert() != null) {
            certificate = anchor.getTrustedCert();
            caPrincipal = certificate.getSubjectX500Principal();
        }
        else {
            certificate = null;
            caPrincipal = anchor.getCA();
        }
    }

    /**
     * Constructor used when resolving a issuer certificate against
     * the configured trust anchors.
     * 
     * If an issuer certificate is given, it is stored; otherwise the trusted
     * certificate of the TrustAnchor (if any) is stored.
     * 
     * If no certificate is stored, this object uses the CA Subject DN of the
     * TrustAnchor and the given key.
     * @param trustAnchor This object is a trusted certificate or a
     * CA subject and public key.
     * @param issuerCert The issuer certificate, or null to use the trusted
     * certificate of the TrustAnchor.
     * @param publicKey The public key used by this trust anchor.
     */
    public AnchorAndKey(TrustAnchor trustAnchor, X509Certificate issuerCert,
                        PublicKey publicKey) {
        this.publicKey = publicKey;
        this.anchor = trustAnchor;
        if (issuerCert == null) {
            certificate = anchor.getTrustedCert();
        }
        else {
            certificate = issuerCert;
        }
        // The principal always comes from the stored certificate when there is one.
        caPrincipal = (certificate == null) ? anchor.getCA() : 
                                              certificate.getSubjectX500Principal();
        
    }
    
    public TrustAnchor getAnchor() {
        return anchor;
    }
    
    /**
     * With a stored certificate, only an equal certificate matches; otherwise the subject name and
     * the encoded public key bytes must both match. In that branch cert must not be null.
     */
    public boolean matches(X509Certificate cert) {
        if (certificate != null) {
            return certificate.equals(cert);
        }
        else {
            return caPrincipal.equals(cert.getSubjectX500Principal()) &&
            Arrays.equals(publicKey.getEncoded(), 
                          cert.getPublicKey().getEncoded());
        }
    }

    /**
     * @return the publicKey
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the caPrincipal
     */
    public X500Principal getCaPrincipal() {
        return caPrincipal;
    }

    /**
     * @return the certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }
    
}
