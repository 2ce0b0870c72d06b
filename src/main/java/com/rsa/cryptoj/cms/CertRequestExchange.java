/*
 * Validates the one or two CRMF certificate requests in a request, encodes them as the tagged
 * request body, and checks that the server's certificate responses match them. setRequestBody,
 * called during protectRequest, checks the list size and stores the requests. buildBody then
 * encodes them in that order, and checkResponseBody later compares the parsed responses against
 * the same stored requests. Subclasses choose the body tag and whether the first request must
 * carry a public key.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CertRequestMessage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Common base for exchanges whose request body carries one or two CRMF
 * certificate requests.
 */
abstract class CertRequestExchange extends com.rsa.cryptoj.cms.AbstractCmpMessage {
    /**
     * Set by validateCertRequests; the second stays null for a single-request message, which
     * checkResponseBody uses to expect one response instead of two.
     */
    private CRMFCertRequest certRequest;
    private CRMFCertRequest secondCertRequest;

    final void validateCertRequests(CertRequest request1,
                                    CertRequest request2) {
        // Each request's type must be CRMF before the casts below; a null second request skips its
        // check.
        if (!request1.getType().equals("CRMF") || request2 != null && !request2.getType().equals("CRMF")) {
            throw new CMPInvalidRequestException("Expected CertRequest objects of type CRMF.");
        }

        this.certRequest = (CRMFCertRequest) request1;
        secondCertRequest = (CRMFCertRequest) request2;

        // Request IDs are positional: the first must be 0 and the second 1, matching the IDs
        // checkResponseBody expects back.
        if (!certRequest.getCertReqId().equals(BigInteger.ZERO)) {
            throw new CMPInvalidRequestException("First CertRequest must have a request ID of 0.");
        }
        boolean hasKey = certRequest.getSubjectPublicKey() != null;
        if (requiresPublicKey() && !hasKey) {
            throw new CMPInvalidRequestException("First CertRequest in message must contain public key in certificate template.");
        }

        if (secondCertRequest != null) {
            if (!secondCertRequest.getCertReqId().equals(BigInteger.ONE)) {
                throw new CMPInvalidRequestException("Second CertRequest must have a requestID of 1.");
            }
            // exactly one of the two requests may carry a public key
            if (!(hasKey ^ secondCertRequest.getSubjectPublicKey() != null)) {
                throw new CMPInvalidRequestException("Request msg can only contain one request with key specified and one request with no key specified.");
            }
        }
    }

    abstract boolean requiresPublicKey();

    @Override
    final void setRequestBody(CMPRequestMessage requestMessage) {
        CertRequestMessage request = (CertRequestMessage) requestMessage;
        List<CertRequest> requests = request.getRequests();
        // Any list size other than 1 or 2, including an empty list, is rejected.
        if (requests.size() == 1) {
            validateCertRequests(requests.get(0), null);
        } else if (requests.size() == 2) {
            validateCertRequests(requests.get(0), requests.get(1));
        } else {
            throw new CMPInvalidRequestException("Expected CertRequest list of length 1 or two.");
        }
    }

    @Override
    final void checkResponseBody(CMPResponseMessage response) {
        CertResponseMessageImpl m = (CertResponseMessageImpl) response;

        // One response is expected per stored request: 1 without a second request, 2 with one.
        int numberOfExpectedCerts = secondCertRequest == null ? 1 : 2;
        if (m.getCertResponseList().size() != numberOfExpectedCerts) {
            throw new CMPInvalidResponseException("Incorrect number of certResponses in CMP response msg.");
        }

        CertResponseImpl firstResponse = (CertResponseImpl) m.getCertResponseList().get(0);
        if (!firstResponse.getRequestID().equals(BigInteger.ZERO)) {
            throw new CMPInvalidResponseException("Invalid cert request ID in response.");
        }

        // A first response without certificate data ends the checks here, so the second response
        // is not examined at all.
        if (!firstResponse.hasCertificateData()) {
            return;
        }

        // Encryption must match what the request asked for: an encrypted certificate requires
        // isSubsequentEncryptedCert, and a plaintext one requires that it is false.
        if (firstResponse.isEncrypted() && !certRequest.isSubsequentEncryptedCert()) {
            throw new CMPInvalidResponseException("Response contained encrypted certificate, expected plaintext certificate");
        }
        if (!firstResponse.isEncrypted() && certRequest.isSubsequentEncryptedCert()) {
            throw new CMPInvalidResponseException("Expected encrypted certificate in response, certificate was in plaintext.");
        }

        // A returned private key is only acceptable when the request carried no public key of its
        // own.
        if (firstResponse.hasPrivateKey() && certRequest.getSubjectPublicKey() != null) {
            throw new CMPInvalidResponseException("Response unexpectedly contained a private key.");
        }
        if (numberOfExpectedCerts == 1) {
            return;
        }

        // 2nd cert
        CertResponseImpl secondResponse = (CertResponseImpl) m.getCertResponseList().get(1);
        if (!secondResponse.getRequestID().equals(BigInteger.ONE)) {
            throw new CMPInvalidResponseException("Invalid cert request ID in response.");
        }
        if (!secondResponse.hasCertificateData()) {
            return;
        }

        if (secondResponse.isEncrypted() && !secondCertRequest.isSubsequentEncryptedCert()) {
            throw new CMPInvalidResponseException("Response contained encrypted certificate, expected plaintext certificate");
        }
        if (!secondResponse.isEncrypted() && secondCertRequest.isSubsequentEncryptedCert()) {
            throw new CMPInvalidResponseException("Expected encrypted certificate in response, certificate was in plaintext.");
        }

        if (secondResponse.hasPrivateKey() && secondCertRequest.getSubjectPublicKey() != null) {
            throw new CMPInvalidResponseException("Response unexpectedly contained a private key.");
        }
    }

    @Override
    final Asn1Node2 buildBody() {
        // Each stored request is re-parsed from its encoding as a CertReqMsg, first request first,
        // so list order matches request IDs 0 and 1.
        List<Asn1Node2> encodings = new ArrayList<Asn1Node2>();

        encodings.add(Asn1Builder.parse("CertReqMsg", certRequest.getEncoded(), 0));
        if (secondCertRequest != null) {
            encodings.add(Asn1Builder.parse("CertReqMsg", secondCertRequest.getEncoded(), 0));
        }

        Asn1Node2 body = Asn1Builder.buildList("CertReqMessages", encodings);
        // The body is tagged with the subclass's request type, which identifies the message kind
        // in the PKIBody choice.
        return body.withType(Asn1Builder.tag(getRequestType()));
    }

    abstract int getRequestType();
}
