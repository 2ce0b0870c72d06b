/*
 * Declares the SCEP client operations: key-pair generation, plus enrolment, renewal and polling of
 * certificates against the server and CA named in a CertificateScepResponseMsg. Each request
 * operation has an overload taking an IScepCsrAttributeAdder, which in ScepProtoImpl supplies the
 * subject principal and extra CSR attributes. The overload without it falls back there to the
 * message's subject fields and a challenge password only.
 */
package net.obralix.modules.scep;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import net.obralix.infra.IClient;
import net.obralix.infra.IDirectModule;
import net.obralix.modules.proto.CertificateScepResponseMsg;

import org.jscep.transaction.TransactionId;

public
interface IScepProtocol extends IDirectModule {

    public
    interface Client extends IClient {

    }

    /**
     * keySize goes straight to KeyPairGenerator.initialize, e.g. (2048, "RSA"); an unknown
     * algorithm throws NoSuchAlgorithmException and an unsupported size throws
     * InvalidParameterException.
     */
    KeyPair
    generateKeyPair(int keySize, String keyAlgo)
            throws NoSuchAlgorithmException, InvalidParameterException;

    /**
     * @param customCsrAttributeAdder will receive a callback to customize the CSR before
     *                                submitting to the server
     * @return null on errors, the SCEP response on success
     */
    public ScepResponse enrollCertificate(KeyPair keyPair,
                                          CertificateScepResponseMsg msg,
                                          IScepCsrAttributeAdder customCsrAttributeAdder);

    /**
     * existingCert signs the request in place of a newly made self-signed certificate.
     */
    public ScepResponse renewCertificate(X509Certificate existingCert,
                                         KeyPair keyPair,
                                         CertificateScepResponseMsg msg,
                     IScepCsrAttributeAdder customCsrAttributeAdder);

    /**
     * Asks for the outcome of a pending request identified by the transaction id, signing the
     * query with existingCert and the key pair.
     */
    public ScepResponse pollCertificate(X509Certificate existingCert,
                                        KeyPair keyPair,
                                        TransactionId id,
                                        CertificateScepResponseMsg msg,
                    IScepCsrAttributeAdder customCsrAttributeAdder);


    public ScepResponse enrollCertificate(KeyPair keyPair,
                                    CertificateScepResponseMsg msg);

    public ScepResponse renewCertificate(X509Certificate existingCert,
                                    KeyPair keyPair,
                                    CertificateScepResponseMsg msg);

    public ScepResponse pollCertificate(X509Certificate existingCert,
                                        KeyPair keyPair,
                                        TransactionId id,
                                        CertificateScepResponseMsg msg);
}
