/*
 * Builds the certConf request that reports the client's status for certificates it received.
 * initRequest turns up to two CertStatus entries into encoded nodes, each holding a hash of the
 * certificate, its request ID and optional status info, and encodeBody wraps that list in body tag
 * [24]. build records which response type is being confirmed and then passes control to the shared
 * build flow; that recorded type decides isNotInitResponse. Responses to this message need no
 * handling.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessageImpl;
import com.rsa.jsafe.cert.cmp.CertStatus;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertificateConfirm extends AbstractCmpMessage {
    private List<Asn1Node2> statusNodes;
    private CMPMessage.Type messageTypeToConfirm;

    /**
     * A hashing error is rethrown as CMPException, so callers get a CMP error instead of a checked
     * security exception.
     */
    private Asn1Node2 toCertStatus(CertStatus status) {
        byte[] certHash;
        try {
            certHash = certificateHash(status.getCert());
        } catch (GeneralSecurityException ex) {
            throw new CMPException("Error creating certificate hash.");
        }
        return Asn1Builder.build("CMPCertStatus",
                new Object[] {
                    certHash,
                    status.getRequestID(),
                    CmpCodec.encodeStatus(status.getStatusInfo())
                });
    }

    /**
     * Hashes the certificate's full DER encoding with the digest that the decoded certificate
     * names through getDigestName. A certificate that is not already a DecodedCertificate is
     * decoded from its encoding only to learn that name.
     */
    private byte[] certificateHash(X509Certificate cert) throws NoSuchAlgorithmException, CertificateException {
        String digestName;
        if (!(cert instanceof DecodedCertificate)) {
            FipsContextState ctx = context;
            final ByteBuffer buf = ByteBuffer.wrap(cert.getEncoded());
            digestName = CertificateDecoder.decodeCertificate(ctx, ProviderServices.allServices, buf)
                    .getDigestName();
        } else {
            digestName = ((DecodedCertificate) cert).getDigestName();
        }

        CryptoMessageDigest digest = ServiceFactories.newMessageDigest(digestName, context, ProviderServices.allServices);
        byte[] buf = cert.getEncoded();
        digest.engineUpdate(buf, 0, buf.length);
        return digest.engineDigest();
    }

    @Override
    void initRequest(CMPRequestMessage request) {
        CertConfirmationMessage certConfirm = (CertConfirmationMessage)request;
        statusNodes = new ArrayList<Asn1Node2>();

        List<CertStatus> statuses = certConfirm.getCertStatuses();
        int statusesSize=statuses.size();
        // More than two statuses are rejected; zero leaves statusNodes empty but non-null for
        // encodeBody.
        if (statusesSize > 2)
            throw new CMPInvalidRequestException("Invalid number of CertStatus objects for CertConfirmation message.");
        if (statusesSize==0)
        {
            return;
        }

        statusNodes.add(toCertStatus(statuses.get(0)));
        if (statusesSize==2)
        {
            statusNodes.add(toCertStatus(statuses.get(1)));
        }
    }

    @Override
    public void build(CMPRequestMessage request, MessageProtection protector, SecureRandom random) {
        // Requests other than CertConfirmationMessageImpl default to confirming a certification
        // response; the field is set before super.build is called.
        this.messageTypeToConfirm = (request instanceof CertConfirmationMessageImpl)?
                ((CertConfirmationMessageImpl)request).getMessageTypeToConfirm()
                : CMPMessage.Type.CERTIFICATION_RESPONSE;
        super.build(request, protector, random);
    }
    
    @Override
    void handleResponse(CMPResponseMessage response) {
        // Do nothing.
    }

    @Override
    Asn1Node2 encodeBody()
    {
        // PKIBody certConf
        return Asn1Builder.build("CertConfirmContent", statusNodes)
                .explicit(Asn1Builder.tag(24));
    }

    @Override
    boolean isProtected() {
        return true;
    }

    @Override
    boolean isNotInitResponse() {
        // True unless an initialization response is being confirmed; before build sets the field
        // it is null, which also gives true.
        return messageTypeToConfirm != CMPMessage.Type.INITIALIZATION_RESPONSE;
    }

    @Override
    int bodyType() {
        // The body type of the reply that this message expects, not the [24] tag of its own body.
        return 19;
    }

}
