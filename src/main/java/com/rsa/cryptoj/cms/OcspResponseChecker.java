/*
 * Decides the OCSP status of one certificate from a response supplied in the parameters rather
 * than fetched. checkResponse parses the stored response bytes on every call and applies its
 * checks in a fixed order, returning at the first failure: parse validity, responder identity
 * against the trusted responder certificate, signature with that certificate's key, nonce,
 * presence of an entry for the subject, and freshness against currentTime. Only after all of these
 * does the entry's status become the result.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPWithResponseParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public class OcspResponseChecker
  implements OcspResponseChecker2
{
  private final FipsContextState provider;
  private final List<DeviceType> trustAnchors;
  private final OCSPWithResponseParameters responseParameters;

  public OcspResponseChecker(FipsContextState provider, List<DeviceType> trustAnchors, OCSPWithResponseParameters responseParameters)
  {
    this.provider = provider;
    this.trustAnchors = trustAnchors;
    this.responseParameters = responseParameters;
  }

  @Override
  public OcspStatusResult checkResponse(X509Certificate subject, AnchorAndKey issuer, Date currentTime) throws InvalidAlgorithmParameterException {
    OcspResponse response = new OcspResponse(provider, trustAnchors, responseParameters.getResponseBytes());

    if (!response.isValid()) {
      return new OcspStatusResult(1, response.getErrorMessage(), AlgorithmOid.ALGORITHM_REGISTRY);
    }

    // The responder must be identified before its signature is trusted, and the same certificate
    // supplies the verification key.
    if (!response.isResponderCert(this.responseParameters.getTrustedResponderCert())) {
      return new OcspStatusResult(1, "ResponderID in response did not match responder certificate.", AlgorithmOid.ALGORITHM_REGISTRY);
    }

    if (!response.verifySignature(this.responseParameters.getTrustedResponderCert().getPublicKey())) {
      return new OcspStatusResult(1, "Could not verify OCSP response.", AlgorithmOid.ALGORITHM_REGISTRY);
    }

    if (!response.checkNonce(responseParameters.getExpectedNonce())) {
      return new OcspStatusResult(1, "Incorrect nonce returned in response.", AlgorithmOid.ALGORITHM_REGISTRY);
    }

    // The CertID is built from the subject and the issuer's public key, so a wrong issuer key
    // finds no entry.
    OcspResponse.SingleResponse singleResponse = response.findSingleResponse(subject, issuer.getPublicKey());
    if (singleResponse == null) {
      return new OcspStatusResult(1, "OCSP Response did not contain the status for the certificate.", AlgorithmOid.ALGORITHM_REGISTRY);
    }

    // The entry is usable only if thisUpdate is not after currentTime and, when present,
    // nextUpdate is not before it; thisUpdate 10:00 and nextUpdate 12:00 accept 11:00 but reject
    // 09:00 and 13:00.
    if (singleResponse.getThisUpdate().after(currentTime)) {
      return new OcspStatusResult(1, "Unreliable responder: thisUpdate was later than current time.", AlgorithmOid.ALGORITHM_REGISTRY); }
    if ((singleResponse.getNextUpdate() != null) && (singleResponse.getNextUpdate().before(currentTime))) {
      return new OcspStatusResult(1, "Unreliable responder: nextUpdate was earlier than current time.", AlgorithmOid.ALGORITHM_REGISTRY);
    }

    switch (singleResponse.getCertStatus()) {
    case 1:
      // An entry without a revocationReason was stored with reason 0, so the name lookup uses key
      // 0.
      return new OcspStatusResult(1, "Certificate revoked on " + singleResponse.getRevocationTime() + " for reason: " + ReasonCodes.REASON_NAMES.get(singleResponse.getRevocationReason()), AlgorithmOid.ALGORITHM_REGISTRY);
    case 2:
      return new OcspStatusResult(2, "Certificate revocation status unknown: ", AlgorithmOid.ALGORITHM_REGISTRY);
    case 0:
      return new OcspStatusResult(0, null, AlgorithmOid.ALGORITHM_REGISTRY);
    }

    return new OcspStatusResult(2, "Response contained invalid status.", AlgorithmOid.ALGORITHM_REGISTRY);
  }
}
