package net.obralix.csr;

import java.security.cert.X509Certificate;

import j.d.b.e_2;

public class EnrollmentResult {
    public e_2 response;
    public X509Certificate certificate;

    EnrollmentResult(e_2 response, X509Certificate certificate) {
        this.response = response;
        this.certificate = certificate;
    }
}
