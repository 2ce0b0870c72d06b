/*
 * Pairs jscep's EnrollmentResponse with the certificate that signed the request, which callers can
 * pass back as existingCert when polling.
 */
package net.obralix.modules.scep;

import java.security.cert.X509Certificate;

import org.jscep.client.EnrollmentResponse;

public class ScepResponse {
    public EnrollmentResponse enrollmentResponse;
    public X509Certificate identity;
    ScepResponse(EnrollmentResponse enrollmentResponse,
            X509Certificate identity) {
        this.enrollmentResponse = enrollmentResponse;
        this.identity = identity;
    }
}
