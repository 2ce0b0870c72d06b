/*
 * Defines the contract for checking an OCSP response about one certificate, along with the status
 * codes and failure texts that implementations report through OcspStatusResult.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface OcspResponseChecker2 {

	/**
	 * These three codes are the values held in OcspStatusResult.status.
	 */
	int STATUS_GOOD = 0;
	int STATUS_REVOKED = 1;
	int STATUS_UNKNOWN = 2;
	String MSG_UPDATE_IN_FUTURE = "Unreliable responder: thisUpdate was later than current time.";
	String MSG_STATUS_UNKNOWN = "OCSP responded with CertStatus unknown.";
	String MSG_NEXT_UPDATE_PASSED = "Unreliable responder: nextUpdate was earlier " +
	"than current time.";
	String MSG_STATUS_MISSING = "OCSP Response did not contain the status for the certificate.";
	String MSG_RESPONDER_ID_MISMATCH = "ResponderID in response did not match responder certificate.";
	String MSG_NONCE_MISMATCH = "Incorrect nonce returned in response.";
	String MSG_VERIFY_FAILED = "Could not verify OCSP response.";
	String MSG_NO_RESPONDER_CERT = "No responder certificate available to verify OCSP response.";
	String MSG_RESPONDER_NOT_AUTHORIZED = "Responder was not authorized for signing OCSP responses.";
	String MSG_INVALID_STATUS = "Response contained invalid status.";

	/**
	 * Returns a status code and message for cert, judged at validityDate; problems with the inputs
	 * surface as InvalidAlgorithmParameterException.
	 */
	OcspStatusResult  checkResponse(
		X509Certificate cert, AnchorAndKey anchorAndKey, Date validityDate)
		throws InvalidAlgorithmParameterException;

}
