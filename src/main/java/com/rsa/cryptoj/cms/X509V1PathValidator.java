/*
 * Validates an X.509 certificate path against each trust anchor that fits it, until one succeeds.
 * validate checks the path type and parameter class, fixes the validation date, stores the
 * certificates and their count in fields, and picks candidate anchors. validateChain then walks
 * from the certificate nearest the anchor down to the target, checking signature algorithm,
 * signature, validity period, issuer name and, when enabled, revocation, while passing each
 * certificate's key and subject to the next step. A failed step records a message in label so the
 * next anchor can be tried, and the last message is thrown if none passes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jcp.X509V1ValidatorResult;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class X509V1PathValidator extends CertPathValidatorBase {

	/**
	 * These fields are set by validate and read by validateChain, so validateChain depends on
	 * validate having run first.
	 */
	private X509V1ValidatorParameters validatorParams;
	private List<? extends Certificate> certs;
	private final DebugLog logger = new DebugLog();

	private static final String VALIDITY_FAILED_PREFIX = "Validity check failed: ";

	X509V1PathValidator(
		FipsContextState parameters,
		List<DeviceType> trustList) {

		super(parameters, trustList);
	}

	/**
	 * Returns the target's public key, the anchor's key when the path is empty, or null with label
	 * set when a check fails.
	 */
	private PublicKey validateChain(TrustAnchor trust, CertPath path)
		throws InvalidAlgorithmParameterException, CertPathValidatorException {

		X500Principal issuerName;
		PublicKey publicKey;

		// A certificate anchor supplies its subject and key; an anchor given as name and key
		// supplies them directly.
		if (trust.getTrustedCert() != null) {
			issuerName = trust.getTrustedCert().getSubjectX500Principal();
			publicKey = trust.getTrustedCert().getPublicKey();
		} else {
			issuerName = trust.getCA();
			publicKey = trust.getCAPublicKey();
		}

		RevocationChecker checker = new RevocationChecker(validatorParams, path, trust);
		if (DebugLog.isDebugEnabled()) {
			logger.log("reversing entries in the cert path");
		}
		if (DebugLog.isDebugEnabled()) {
			logger.log("basic certificate processing");
		}

        // Walks from the last certificate, issued by the anchor, down to index 0, the target; each
        // step trusts only the key and name carried over from the step before.
        for(int i = (depth - 1); i >= 0; i--) {
            X509Certificate cert = (X509Certificate) certs.get(i);
			if (DebugLog.isDebugEnabled()) {
				logger.log("-----------------------------------------------");
				logger.log("verifying current certificate, SubjectX500Principal: " +
					cert.getSubjectX500Principal());
			}

            // MD2 signatures (OID 1.2.840.113549.1.1.2) are rejected below the trust anchor
            if("1.2.840.113549.1.1.2".equalsIgnoreCase(cert.getSigAlgOID()) == true) {
                // Unlike the other checks this throws, ending validation for every remaining
                // anchor rather than just this one.
                throw new CertPathValidatorException(
					"MD2 signature only allowed for a Trust Anchor");
            }

            //first, make sure that you can verify the signature
            try {
				if (DebugLog.isDebugEnabled()) {
					logger.log("verifying public key");
				}
                // Verifies with the key of the anchor or of the previous certificate, so a broken
                // issuer link also fails here.
                cert.verify(publicKey);

				if (DebugLog.isDebugEnabled()) {
					logger.log("public key verified");
				}
            } catch (GeneralSecurityException e) {
                label = e.getMessage();
                return null;
            }

            //next, make sure that the date of the cert is currently valid
            try {
				if (DebugLog.isDebugEnabled()) {
					logger.log("checking validity, current time " + validityDate);
				}
                // validityDate is the parameters' date, or the current time when that date is
                // null.
                cert.checkValidity(validityDate);

				if (DebugLog.isDebugEnabled()) {
					logger.log("time verified");
				}
            } catch (GeneralSecurityException e) {
                label = VALIDITY_FAILED_PREFIX + e.getMessage();
                return null;
            }

            //next, check for chaining of names
			if (DebugLog.isDebugEnabled()) {
				logger.log("checking name chaining");
			}
            // Compares the issuer with the anchor's name on the first step and with the previous
            // certificate's subject on later steps.
            if(cert.getIssuerX500Principal().equals(issuerName) == false) {
                label = "Name chaining failed";
                return null;
            } else {
				if (DebugLog.isDebugEnabled()) {
					logger.log("name chaining verified");
				}
			}

            //next, check the status
			if (validatorParams.isRevocationEnabled() == true) {
				if (DebugLog.isDebugEnabled()) {
					logger.log("checking revocation status");
				}
	            // The checker receives the issuer key held in publicKey, not the certificate's own
	            // key.
	            RevocationChecker.RevocationStatus status = checker.checkStatus(cert, publicKey);

	            if (status.valid == false) {
	                label = status.reason;
	                return null;
				} else {
					if (DebugLog.isDebugEnabled()) {
						logger.log("revocation status verified");
					}
				}
			}

            //finally prepare for the next certificate
			if (DebugLog.isDebugEnabled()) {
				logger.log("Preparing for next certificate..");
			}
    		try {
				// The next certificate is verified with this certificate's key, combined by
				// withInheritedParams with the current key.
				publicKey = withInheritedParams(cert.getPublicKey(), publicKey);
			} catch (GeneralSecurityException e) {
				// Fall back to the key parameters decoded from the certificate.
				String failReason = "Error constructing public key with inherited parameters";
				try {
					// Only a DecodedCertificate offers the fallback; for other types the rethrow
					// lands in the inner handler and fails with failReason.
					if ((cert instanceof DecodedCertificate) == false) {
						throw e;
					}
					publicKey = withInheritedParams(
						DecodedCertificate.KeyParamsHelper.fromCertificate((DecodedCertificate) cert),
						publicKey);
				} catch (GeneralSecurityException e1) {
					label = failReason;
					return null;
				}
			}
            // The next certificate down must name this one's subject as its issuer.
            issuerName = cert.getSubjectX500Principal();
        }

        // With depth zero the loop is skipped and the anchor's own key is returned.
        return publicKey;
    }

	@Override
	public CertPathValidatorResult validate(CertPath path, CertPathParameters params)
		throws InvalidAlgorithmParameterException, CertPathValidatorException {

		if (path.getType().equals("X.509") == false) {
			throw new CertPathValidatorException("Cert path must be a X.509 cert path");
		}
		if ((params instanceof X509V1ValidatorParameters) == false) {
			throw new InvalidAlgorithmParameterException(
				"Parameters must be X509V1ValidatorParameters");
		}
		validatorParams = (X509V1ValidatorParameters) params;
		// A null date in the parameters means the current time, fixed once for the whole path.
		validityDate = validatorParams.getDate();
		if (validityDate == null) {
			validityDate = new Date();
		}

		List<? extends Certificate> list = path.getCertificates();
		certs = list;
		depth = certs.size();

		Set<TrustAnchor> trusts = null;

		// An empty path is checked against every anchor; otherwise only the anchors that
		// filterAnchors keeps for the last certificate, the one closest to the anchor, are tried.
		if (depth == 0) {
			trusts = validatorParams.getTrustAnchors();
		} else {
			list = certs;
			X509Certificate lastCert = (X509Certificate) list.get(list.size() - 1);
			trusts = CrlEntryEncoder.filterAnchors(lastCert, validatorParams.getTrustAnchors());
		}

        // Several trust anchors may match; each one is tried in turn

		if (DebugLog.isDebugEnabled()) {
			logger.log("getting the set of trust anchors and attempting to validate the path");
			logger.log("Number of trust anchors: " + trusts.size());
		}

		// The first anchor whose chain passes wins, and later anchors are not tried.
		for (TrustAnchor trust : trusts) {
			if (DebugLog.isDebugEnabled()) {
				logger.log("Validating path for trust anchor: " + trust);
			}

            PublicKey key = validateChain(trust, path);
            if(key != null) {

				if (DebugLog.isDebugEnabled()) {
					logger.log("Validation passed for trust anchor");
					logger.log("_______________________________________________");
				}
                return new X509V1ValidatorResult(trust, key);
            }
        }
		// label holds the last failure, or a generic message when no anchor was tried.
		if (label == null) {
			label = "Could not validate path.";
		}
        throw new CertPathValidatorException(label);
	}

}
