/*
 * Enrolls certificates over SCEP with the jscep client, using SpongyCastle to build the request
 * objects. Every public enroll, renew and poll method funnels into performOperation. It builds a
 * jscep Client for msg.scep_url, asks the CA for its strongest signature algorithm and derives the
 * subject. It then makes a short-lived self-signed certificate when the caller gave none, builds a
 * PKCS#10 request carrying the challenge password, and enrolls or polls. A failure in any step is
 * logged and returns null rather than throwing. No state is kept between calls besides the logger.
 */
package net.obralix.csr;

import android.text.TextUtils;

import org.jscep.client.Client;
import org.jscep.client.ClientException;
import org.jscep.client.DefaultCallbackHandler;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.CachingCertificateVerifier;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.transaction.TransactionException;
import org.jscep.transaction.TransactionId;
import org.slf4j.Logger;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.modules.proto.CertificateScepResponseMsg;

import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class ScepCertificateEnroller extends BaseModule<CertificateEnroller.EnrollmentCallback> implements CertificateEnroller {

    /**
     * Selects the server call in performOperation; enroll and renew take the same enrol path.
     */
    private enum ScepOperation {
        enroll,
        renew,
        poll
    }

    private static Logger logger = CommonUtils.getCallerLogger();

    /**
     * A new Client is built on every operation, with the verifier callback wrapped in jscep's
     * CachingCertificateVerifier and handed over through DefaultCallbackHandler. A malformed
     * scep_url throws MalformedURLException, an IOException subclass, which performOperation
     * catches and turns into a null result.
     */
    private Client createScepClient(String scepUrl) throws MalformedURLException {
        URL url = new URL(scepUrl);
        CertificateVerifier certificateVerifierCallback = new CertificateVerifier() {
            @Override
            public boolean verify(X509Certificate certificate) {
                logger.info("Issuer DN :" + certificate.getIssuerDN());
                logger.info("Version :" + certificate.getVersion());
                // accepts any CA certificate
                return true;
            }
        };
        CachingCertificateVerifier verifier = new CachingCertificateVerifier(certificateVerifierCallback);
        DefaultCallbackHandler scepTransport = new DefaultCallbackHandler(verifier);
        return new Client(url, scepTransport);
    }

    @Override
    public KeyPair generateKeyPair(int keySize, String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
        keyGen.initialize(keySize);
        return keyGen.genKeyPair();
    }

    /**
     * CN is always written, while O and EMAILADDRESS are added only when non-empty. For subject_cn
     * dev1 and subject_o Ops the string is "CN = dev1, O = Ops". Each value is escaped first, so a
     * comma inside a value does not split the name.
     */
    private X500Principal buildSubject(CertificateScepResponseMsg msg) {
        StringBuilder b = new StringBuilder();
        b.append("CN = " + escapeDnValue(msg.subject_cn));
        if (!TextUtils.isEmpty(msg.subject_o)) {
            b.append(", O = " + escapeDnValue(msg.subject_o));
        }
        if (!TextUtils.isEmpty(msg.subject_email)) {
            b.append(", EMAILADDRESS = " + escapeDnValue(msg.subject_email));
        }

        return new X500Principal(b.toString());
    }

    /**
     * String.valueOf turns a null field into the text null, so a missing CN becomes CN = null
     * instead of throwing.
     */
    private static String escapeDnValue(String value) {
        return IETFUtils.valueToString(new DERUTF8String(String.valueOf(value)));
    }

    /**
     * Makes a self-signed certificate for the key pair, with subject and issuer both set to
     * principal and the serial number fixed at 1. Returns null if signing or conversion fails,
     * which performOperation treats as failure.
     */
    private X509Certificate createSelfSignedCertificate(KeyPair keyPair, X500Principal principal, String signatureAlgorithm) {
        try {
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();

            // Moving back one day and then forward two gives notBefore = now minus 1 day and
            // notAfter = now plus 1 day. Created at noon on day 10, it is valid from noon on day 9
            // to noon on day 11.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -1);
            Date notBefore = c.getTime();
            c.add(Calendar.DATE, 2);
            Date notAfter = c.getTime();

            X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(principal, BigInteger.ONE,
                    notBefore, notAfter, principal, publicKey);
            // signatureAlgorithm comes from the CA capabilities. A name the provider cannot use
            // with this key makes build throw OperatorCreationException.
            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);
            X509CertificateHolder certHolder = certGen.build(signer);
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();

            return certConverter.getCertificate(certHolder);
        } catch (OperatorCreationException | CertificateException e) {
            logger.error("Error while creating a self-signed ephemeral certificate", e);
            return null;
        }
    }

    /**
     * The challengePassword attribute is always present and is empty when msg.challenge is null.
     * The customizer runs after it and before signing, so it can add attributes to the same
     * builder. Returns null if the signer cannot be built.
     */
    private PKCS10CertificationRequest createCsr(KeyPair keyPair, X500Principal principal, String signatureAlgorithm, CertificateScepResponseMsg msg, CsrCustomizer customizer) {
        try {
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();
            PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(principal, publicKey);

            DERPrintableString derPrintableString = new DERPrintableString(msg.challenge == null ? "" : msg.challenge);
            requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, derPrintableString);

            if (customizer != null) {
                customizer.customize(requestBuilder, msg);
            }

            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(privateKey);
            return requestBuilder.build(signer);
        } catch (OperatorCreationException e) {
            logger.error("Error while generating CSR", e);
            return null;
        }
    }

    /**
     * The six public entry points differ only in which certificate, TransactionId and customizer
     * they pass. enroll passes no certificate, so performOperation creates a self-signed one.
     */
    @Override
    public EnrollmentResult enrollWithCustomizer(KeyPair keyPair, CertificateScepResponseMsg msg, CsrCustomizer customizer) throws CloneNotSupportedException {
        return performOperation(ScepOperation.enroll, keyPair, msg, null, null, customizer);
    }

    @Override
    public EnrollmentResult renewWithCustomizer(X509Certificate ephemeralCertificate, KeyPair keyPair, CertificateScepResponseMsg msg, CsrCustomizer customizer) throws CloneNotSupportedException {
        return performOperation(ScepOperation.renew, keyPair, msg, ephemeralCertificate, null, customizer);
    }

    @Override
    public EnrollmentResult pollWithCustomizer(X509Certificate ephemeralCertificate, KeyPair keyPair, TransactionId pollCallback, CertificateScepResponseMsg msg, CsrCustomizer customizer) throws CloneNotSupportedException {
        return performOperation(ScepOperation.poll, keyPair, msg, ephemeralCertificate, pollCallback, customizer);
    }

    /**
     * Variants with no customizer use buildSubject and a request whose only attribute is the
     * challenge password.
     */
    @Override
    public EnrollmentResult enroll(KeyPair keyPair, CertificateScepResponseMsg msg) throws CloneNotSupportedException {
        return performOperation(ScepOperation.enroll, keyPair, msg, null, null, null);
    }

    @Override
    public EnrollmentResult renew(X509Certificate ephemeralCertificate, KeyPair keyPair, CertificateScepResponseMsg msg) throws CloneNotSupportedException {
        return performOperation(ScepOperation.renew, keyPair, msg, ephemeralCertificate, null, null);
    }

    @Override
    public EnrollmentResult poll(X509Certificate ephemeralCertificate, KeyPair keyPair, TransactionId pollCallback, CertificateScepResponseMsg msg) throws CloneNotSupportedException {
        return performOperation(ScepOperation.poll, keyPair, msg, ephemeralCertificate, pollCallback, null);
    }

    /**
     * Returns null when the certificate or CSR could not be built, or when an I/O, transaction or
     * client error was caught and logged.
     */
    private EnrollmentResult performOperation(ScepOperation operation, KeyPair keyPair, CertificateScepResponseMsg msg, X509Certificate x509Certificate, TransactionId pollCallback, CsrCustomizer customizer) throws CloneNotSupportedException {
        logger.debug("Doing certificate {} from SCEP server", operation.name());
        try {
            // A non-empty ca_name selects that CA for both the capabilities query and the enrol or
            // poll call. A null or empty ca_name uses the server default.
            Client scepClient = createScepClient(msg.scep_url);
            // ask the CA which signature algorithm to use
            String signatureAlgorithm = (TextUtils.isEmpty(msg.ca_name) ? scepClient.getCaCapabilities() : scepClient.getCaCapabilities(msg.ca_name)).getStrongestSignatureAlgorithm();
            PrivateKey privateKey = keyPair.getPrivate();
            // When a customizer is given, its subject fully replaces buildSubject. The same
            // principal then goes into the self-signed certificate, the CSR and poll.
            X500Principal principal = customizer != null ? customizer.buildSubject(msg) : buildSubject(msg);


            // create a self-signed certificate when none was given
            if (x509Certificate == null) {
                x509Certificate = createSelfSignedCertificate(keyPair, principal, signatureAlgorithm);
            }

            // generate a CSR carrying the challenge password
            PKCS10CertificationRequest csr = createCsr(keyPair, principal, signatureAlgorithm, msg, customizer);
            // Both must exist even for poll, which never sends the CSR. If either is null the
            // method falls through and returns null.
            if (x509Certificate != null && csr != null) {
                EnrollmentResponse response = null;
                switch (operation) {
                    case enroll: // fall through
                    case renew:
                        // jscep takes org.bouncycastle types: the request goes over in its encoded form
                        org.bouncycastle.pkcs.PKCS10CertificationRequest request = new org.bouncycastle.pkcs.PKCS10CertificationRequest(csr.getEncoded());
                        // The certificate and private key sign the message: renew uses the
                        // caller's certificate, while enroll uses the self-signed one made above.
                        response = TextUtils.isEmpty(msg.ca_name) ? scepClient.enrol(x509Certificate, privateKey, request) : scepClient.enrol(x509Certificate, privateKey, request, msg.ca_name);
                        break;
                    case poll:
                        // poll names the pending request by principal and the TransactionId from
                        // an earlier response, and signs with the same key pair.
                        response = TextUtils.isEmpty(msg.ca_name) ? scepClient.poll(x509Certificate, keyPair.getPrivate(), principal, pollCallback) : scepClient.poll(x509Certificate, keyPair.getPrivate(), principal, pollCallback, msg.ca_name);
                        break;
                }

                // Returning the certificate that signed the exchange lets a pending response be
                // polled later with the same certificate and key pair.
                return new EnrollmentResult(response, x509Certificate);
            }
        } catch (java.io.IOException | TransactionException | ClientException e) {
            logger.error(String.format("Error while doing certificate '%1$s'", operation.name()), e);
        }
        return null;
    }
}
