package com.rsa.cryptoj.cms;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks if a certificate is valid with respect to revocation by checking if
 * the certificate appears in any applicable CRL.
 */
public class RevocationChecker {

	private final X509V1ValidatorParameters params;
	private final Set<TrustAnchor> trustAnchors;

	private static final String CRL_PATH_FAILED = "CRL path validation failed.";
	private static final String CRL_OUTDATED = "CRL was outdated.";
	private String failureReason;

	class RevocationStatus {
		final boolean valid;
		String message;

		RevocationStatus() {
			valid = true;
		}

		RevocationStatus(String message) {
			valid = false;
			this.message = message;
		}
	}

	RevocationChecker(X509V1ValidatorParameters params, CertPath path,
			TrustAnchor anchor) {
		this.params = params;

		trustAnchors = new HashSet<TrustAnchor>();
		// Only this one anchor is held.
		trustAnchors.add(anchor);
	}

	/**
	 * Finds all CRLs which match the selector in the CertStores of the
	 * parameter instance.
	 */
	private Set<?> findCrls(X509CRLSelector selector)
			throws InvalidAlgorithmParameterException {
		Set<Object> s = new HashSet<Object>();
		// Results from all stores are merged, and the set drops duplicates. A single failing store
		// aborts the whole search.
		for (CertStore store : this.params.getCertStores()) {
			try {
				s.addAll(store.getCRLs(selector));
			} catch (CertStoreException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
		}
		return s;
	}

	/** Returns true if the provided public key can verify the crl */
	private boolean verifySignature(X509CRL crl, PublicKey key) {
		try {
			crl.verify(key);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Checks if a certificate is revoked by the current CRLs of its issuer. The
	 * returned RevocationStatus tells whether the certificate passed; if
	 * checking failed or the certificate was revoked it also has a reason.
	 * @throws InvalidAlgorithmParameterException 
	 */
	RevocationStatus checkRevocation(X509Certificate cert, PublicKey key)
			throws InvalidAlgorithmParameterException {
		X509CRLSelector selector = new X509CRLSelector();
		try {
			selector.addIssuerName(cert.getIssuerX500Principal().getEncoded());
		} catch (IOException e) {
			throw new Error();
		}
		Set<?> crls = findCrls(selector);

		if (crls.isEmpty()) {
			return new RevocationStatus("No CRLs were found for certificate.");
		}
		// One current CRL with a good signature that omits the certificate is enough, even if
		// others are outdated or fail verification. A revoking CRL returns at once.
		boolean anyValid = false;
		for (X509CRL crl : (Set<X509CRL>) crls) {

			Date nextUpdate = crl.getNextUpdate();

			boolean checkSignature = true;

			// Failure if the CRL is outdated
			if (nextUpdate != null) {
				// Without a configured date, the current time is used.
				Date currentDate = params.getDate();
				if (currentDate == null) {
					currentDate = new Date();
				}

				// A CRL with no nextUpdate is never treated as outdated.
				if (nextUpdate.before(currentDate)) {
					this.failureReason = CRL_OUTDATED;
					checkSignature = false;
				}
			}

			// Verify the crl signature against the given key
			if (checkSignature) {
				if (verifySignature(crl, key)) {
					// Check if the certificate exists in the crl
					if (crl.isRevoked(cert)) {
						return new RevocationStatus("Certificate has been revoked.");
					}
					anyValid = true;
				} else {
					this.failureReason = CRL_PATH_FAILED;
				}
			}
		}

		if (anyValid) {
			return new RevocationStatus();
		} else {
			// The reason is that of the last CRL that failed.
			return new RevocationStatus(this.failureReason);
		}
		
	}
}
