/*
 * Pairs the server's EnrollmentResponse with the certificate used in the exchange. The constructor
 * is package-private, so only this package builds results.
 */
package net.obralix.csr;

import java.security.cert.X509Certificate;

import org.jscep.client.EnrollmentResponse;

public class EnrollmentResult {
    public EnrollmentResponse response;
    public X509Certificate certificate;

    EnrollmentResult(EnrollmentResponse response, X509Certificate certificate) {
        this.response = response;
        this.certificate = certificate;
    }
}
