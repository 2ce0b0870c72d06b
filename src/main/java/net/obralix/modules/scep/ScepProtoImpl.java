/*
 * Runs SCEP enrolment, renewal and polling through the jscep client, building the signed requests
 * with Spongy Castle. Each enrol, renew and poll method funnels into doPKIOperation. That method
 * creates a fresh client for the message's scep_url, asks the CA for its capabilities, and uses
 * the strongest signature algorithm reported both to self-sign a temporary identity certificate
 * and to sign the PKCS#10 request. The subject comes from the optional IScepCsrAttributeAdder or
 * else from the message's subject fields. Nothing but the logger is shared between calls, and
 * caught failures are logged and surface as a null result.
 */
package net.obralix.modules.scep;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.math.BigInteger;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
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

import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.CertificateScepResponseMsg;

import org.jscep.client.ClientException;
import org.jscep.client.DefaultCallbackHandler;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.CachingCertificateVerifier;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.transaction.TransactionException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capabilities;
import org.slf4j.Logger;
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

public
class ScepProtoImpl extends BaseModuleImpl<IScepProtocol.Client>
        implements IScepProtocol {

    private static Logger logger = PSUtils.getClassLogger();

    public
    ScepProtoImpl() {
    }

    /**
     * Selects the branch in doPKIOperation; enroll and renew send the same request and differ only
     * in whether the caller supplies the identity certificate.
     */
    private
    enum PKIOperation {
        enroll,
        renew,
        poll
    }

    /**
     * A new client is built for every operation, so nothing is reused between them; a malformed
     * scep_url throws MalformedURLException, which doPKIOperation catches as an IOException.
     */
    private
    org.jscep.client.Client createClient(String scepUrl) throws MalformedURLException {

        URL url = new URL(scepUrl);
        CertificateVerifier certificateVerifier = new CachingCertificateVerifier(new CertificateVerifier() {
            @Override
            public
            boolean verify(X509Certificate x509Certificate) {
                logger.info("Issuer DN :" + x509Certificate.getIssuerDN());
                logger.info("Version :" + x509Certificate.getVersion());
                return true;
            }
        });
        DefaultCallbackHandler callbackHandler = new DefaultCallbackHandler(certificateVerifier);

        org.jscep.client.Client client = new org.jscep.client.Client(url, callbackHandler);
        return client;
    }

    @Override
    public
    KeyPair generateKeyPair(int keySize, String keyAlgo)
            throws NoSuchAlgorithmException, InvalidParameterException {

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(keyAlgo);
        keyGen.initialize(keySize);
        return keyGen.genKeyPair();
    }



    /**
     * Builds a comma-separated DN string, e.g. subject_cn "device01" and subject_o "Sales" with no
     * email give "CN = device01, O = Sales"; O and EMAILADDRESS are left out when null or empty,
     * while CN is always present.
     */
    private
    X500Principal createPrincipal(CertificateScepResponseMsg msg) {
        StringBuilder s = new StringBuilder();

        s.append("CN = " + escapeDnValue(msg.subject_cn));
        if(!TextUtils.isEmpty(msg.subject_o))
            s.append(", O = " + escapeDnValue(msg.subject_o));

        if(!TextUtils.isEmpty(msg.subject_email))
            s.append(", EMAILADDRESS = " + escapeDnValue(msg.subject_email));


        X500Principal x500Principal = new X500Principal(s.toString());

        return x500Principal;
    }

    /**
     * Renders the value through IETFUtils, which escapes characters such as commas and plus signs
     * that would otherwise break the DN string apart; String.valueOf turns a null value, including
     * a null subject_cn, into the text "null".
     */
    private static
    String escapeDnValue(String raw) {
        return IETFUtils.valueToString(new DERUTF8String(String.valueOf(raw)));
    }

    /**
     * Create a ephemeral self signed certificate
     */
    @Nullable
    private
    X509Certificate createCertificate(KeyPair keyPair,
                                      X500Principal principal,
                                      String sigAlgo) {

        try {

            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();

            Calendar cal = Calendar.getInstance();

            // The calendar moves back one day for notBefore and then forward two, so a certificate
            // made at noon on the 10th is valid from noon on the 9th to noon on the 11th.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            Date notBefore = cal.getTime();

            // make the certificate ephemeral one
            cal.add(Calendar.DAY_OF_MONTH, +2);
            Date notAfter = cal.getTime();

            BigInteger serialNumber = BigInteger.ONE; // Serial Number

            // Using the same principal as issuer and subject, and signing with the pair's own
            // private key, makes the certificate self-signed; every certificate made here has
            // serial number 1.
            X509v3CertificateBuilder certificateBuilder = new
                    JcaX509v3CertificateBuilder(principal,
                    serialNumber, notBefore, notAfter,
                    principal, publicKey);
            // An algorithm name the provider cannot build raises OperatorCreationException, which
            // is logged and turned into null.
            ContentSigner contentSigner = new JcaContentSignerBuilder(sigAlgo).build(privateKey);
            X509CertificateHolder holder = certificateBuilder.build(contentSigner);

            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            X509Certificate x509Certificate = converter.getCertificate(holder);
            return x509Certificate;
        } catch ( OperatorCreationException | CertificateException ex) {

        logger.error("Error while creating a self-signed ephemeral certificate", ex);

        }
        return null;
    }

    @Nullable
    private
    PKCS10CertificationRequest generateCSR(KeyPair keyPair,
                                           X500Principal principal,
                                           String sigAlgo,
                                           CertificateScepResponseMsg msg,
                                           @Nullable IScepCsrAttributeAdder customCsrAttributeAdder) {

        try {

            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();

            PKCS10CertificationRequestBuilder csrBuilder =
                    new JcaPKCS10CertificationRequestBuilder(principal, publicKey);
            // The challenge password attribute is always present, holding an empty string when the
            // message has none.
            DERPrintableString challengePassword = new DERPrintableString(msg.challenge !=null ? msg.challenge : "");
            csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,challengePassword);
            // The adder runs after the challenge is set and before signing, so the signature
            // covers any attributes it adds.
            if(customCsrAttributeAdder!=null) {
                customCsrAttributeAdder.addAttribute(csrBuilder, msg);
            }

            ContentSigner signer =
                    new JcaContentSignerBuilder(sigAlgo).build(privateKey);

            PKCS10CertificationRequest csr = csrBuilder.build(signer);
            return csr;

        } catch(OperatorCreationException ex) {
            logger.error("Error while generating CSR", ex);
        }

        return null;

    }

    /**
     * Overloads with an adder pass it on; those without pass null, which gives the default
     * principal and the challenge attribute only.
     */
    @Override
    public
    @Nullable
    ScepResponse enrollCertificate(KeyPair keyPair,
                                                        CertificateScepResponseMsg msg, IScepCsrAttributeAdder csrAttributeAdder) {
        return doPKIOperation(PKIOperation.enroll, keyPair, msg, null,null,csrAttributeAdder);
    }

    @Override
    public
    @Nullable
    ScepResponse renewCertificate(X509Certificate existingCert,
                                   KeyPair keyPair,
                                   CertificateScepResponseMsg msg, IScepCsrAttributeAdder customCsrAttributeAdder) {
        return doPKIOperation(PKIOperation.renew, keyPair, msg, existingCert,null, customCsrAttributeAdder);
    }

    @Override
    public
    @Nullable
    ScepResponse pollCertificate(X509Certificate existingCert,
                                  KeyPair keyPair,
                                  TransactionId transactionId,
                                  CertificateScepResponseMsg msg, IScepCsrAttributeAdder customCsrAttributeAdder) {
        return doPKIOperation(PKIOperation.poll, keyPair, msg, existingCert,transactionId, customCsrAttributeAdder);
    }

    @Override
    public
    @Nullable
    ScepResponse enrollCertificate(KeyPair keyPair,
            CertificateScepResponseMsg msg) {
        return doPKIOperation(PKIOperation.enroll, keyPair, msg, null,null,null);
    }

    @Override
    public
    @Nullable
    ScepResponse renewCertificate(X509Certificate existingCert,
            KeyPair keyPair,
            CertificateScepResponseMsg msg) {
        return doPKIOperation(PKIOperation.renew, keyPair, msg, existingCert,null,null);
    }

    @Override
    public
    @Nullable
    ScepResponse pollCertificate(X509Certificate existingCert,
            KeyPair keyPair,
            TransactionId transactionId,
            CertificateScepResponseMsg msg) {
        return doPKIOperation(PKIOperation.poll, keyPair, msg, existingCert,transactionId,null);
    }

    /**
     * Returns the server response paired with the identity used, or null when the identity or CSR
     * could not be built or the exchange threw an IO, transaction or client exception; other
     * runtime exceptions propagate.
     */
    @Nullable
    private
    ScepResponse doPKIOperation( PKIOperation pkiOperation, KeyPair keyPair,
                                                      CertificateScepResponseMsg msg,
                                                      @Nullable X509Certificate selfSignedCert, @Nullable TransactionId txId,
                                                      @Nullable IScepCsrAttributeAdder csrAttributeAdder) {

        logger.debug("Doing certificate {} from SCEP server", pkiOperation.name());

        try {
            X509Certificate identity;

            org.jscep.client.Client _client = createClient(msg.scep_url);
            // With no ca_name the default CA is addressed; otherwise the same name is also sent in
            // the later enrol or poll call.
            Capabilities caps = TextUtils.isEmpty(msg.ca_name) ?
                    _client.getCaCapabilities() : _client.getCaCapabilities(msg.ca_name);
            String sigAlgo = caps.getStrongestSignatureAlgorithm();

            PrivateKey privateKey = keyPair.getPrivate();

            // An adder, when given, replaces the default subject entirely; this principal is used
            // for the identity, the CSR and the poll.
            X500Principal principal = csrAttributeAdder != null ? csrAttributeAdder.createPrincipal(msg) : createPrincipal(msg);

            // Renewal and polling reuse the caller's certificate; enrolment, or any call with a
            // null certificate, gets a fresh self-signed one.
            if (selfSignedCert == null) {
                identity = createCertificate(keyPair, principal, sigAlgo);
            } else {
                identity = selfSignedCert;
            }
            // The CSR is built even for polling, where it is not sent, and it must still succeed
            // for the poll to proceed.
            PKCS10CertificationRequest csr = generateCSR(keyPair, principal, sigAlgo, msg, csrAttributeAdder);

            // If either piece is null the switch is skipped and the method ends by returning null.
            if (identity != null && csr != null) {
                EnrollmentResponse enrollmentResponse;
                switch (pkiOperation) {
                    case enroll:
                    case renew:
                        // jscep takes org.bouncycastle types: the request goes over in its encoded form
                        org.bouncycastle.pkcs.PKCS10CertificationRequest request =
                                new org.bouncycastle.pkcs.PKCS10CertificationRequest(csr.getEncoded());
                        enrollmentResponse = TextUtils.isEmpty(msg.ca_name) ?
                                _client.enrol(identity, privateKey, request) :
                                _client.enrol(identity, privateKey, request, msg.ca_name);
                        return new ScepResponse(enrollmentResponse,identity);
                    // A poll sends no CSR: the pending request is identified by the transaction id
                    // together with the subject principal.
                    case poll:
                        enrollmentResponse = TextUtils.isEmpty(msg.ca_name) ?
                                _client.poll(identity,
                                        keyPair.getPrivate(),
                                        principal,
                                        txId)
                                :
                                _client.poll(identity,
                                        keyPair.getPrivate(),
                                        principal,
                                        txId, msg.ca_name);
                        return new ScepResponse(enrollmentResponse,identity);
                }
            }
        } catch (IOException | TransactionException | ClientException ex) {
            logger.error (String.format("Error while doing certificate '%1$s'",pkiOperation.name()), ex);
        }

        return null;
    }
}
