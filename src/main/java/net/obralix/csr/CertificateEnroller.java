/*
 * Contract for getting a certificate from an enrollment server: generate a key pair, then enroll,
 * renew or poll, each returning an EnrollmentResult. Every operation has a variant that takes a
 * CsrCustomizer, which can supply the subject and add to the request. renew and poll take an
 * existing certificate to use in the exchange in place of a fresh self-signed one. poll also takes
 * the TransactionId of a pending request.
 */
package net.obralix.csr;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.ModuleSubInterface;
import net.obralix.modules.proto.CertificateScepResponseMsg;

import org.jscep.transaction.TransactionId;

public interface CertificateEnroller extends ModuleSubInterface {

    /**
     * Client callback type for this module; it adds no methods to ClientInterface.
     */
    interface EnrollmentCallback extends ClientInterface {

    }

    KeyPair generateKeyPair(int keySize, String algorithm) throws NoSuchAlgorithmException;

    EnrollmentResult enroll(KeyPair keyPair, CertificateScepResponseMsg msg) throws CloneNotSupportedException;
    EnrollmentResult enrollWithCustomizer(KeyPair keyPair, CertificateScepResponseMsg msg, CsrCustomizer customizer) throws CloneNotSupportedException;
    EnrollmentResult renew(X509Certificate ephemeralCertificate, KeyPair keyPair, CertificateScepResponseMsg msg) throws CloneNotSupportedException;
    EnrollmentResult renewWithCustomizer(X509Certificate ephemeralCertificate, KeyPair keyPair, CertificateScepResponseMsg msg, CsrCustomizer customizer) throws CloneNotSupportedException;
    EnrollmentResult poll(X509Certificate ephemeralCertificate, KeyPair keyPair, TransactionId pollCallback, CertificateScepResponseMsg msg) throws CloneNotSupportedException;
    EnrollmentResult pollWithCustomizer(X509Certificate ephemeralCertificate, KeyPair keyPair, TransactionId pollCallback, CertificateScepResponseMsg msg, CsrCustomizer customizer) throws CloneNotSupportedException;
}
