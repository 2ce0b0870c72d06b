/*
 * Searches depth-first for a certificate chain from a target certificate up to a trust anchor, as
 * the shared core of a CertPathBuilderSpi. buildPath seeds a path list with the target, and
 * buildPathFrom extends it one issuer at a time, using the subclass's findIssuerCandidates to get
 * candidates. Once some anchor fits the current end of the chain, it hands the chain to
 * buildPathForAnchors, and it backtracks when a branch yields null. Subclasses also supply
 * tryTrustAnchorsAsTarget, must assign validator before a search starts, and record failures in
 * failureReason.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

abstract class CertPathBuilderBase extends CertPathBuilderSpi {
	static final String NO_PATH_MESSAGE = "Could not build a validated path.";
	static final String NO_TARGET_MESSAGE = "Could not find a target certificate.";

	/**
	 * Set by subclasses when an attempt fails, so the final error can carry the last cause instead
	 * of a generic message.
	 */
	String failureReason;
	final FipsContextState parameters;
	List<DeviceType> trustList;
	/**
	 * Nothing here creates the validator; the subclass must assign it before buildPathForAnchors
	 * runs.
	 */
	CertPathValidatorBase validator;
	final JavaCertificateFactory helper;

	CertPathBuilderBase(
		FipsContextState parameters,
		List<DeviceType> trustList) {

		this.parameters = parameters;
		this.trustList = trustList;
		helper = new JavaCertificateFactory(parameters, trustList);
	}

	protected CertPathBuilderResult buildPath(
		X509Certificate target,
		Set<TrustAnchor> anchors) throws InvalidAlgorithmParameterException {

		// The target is always first, and each issuer found is appended, so the last element is
		// the certificate closest to the anchor.
		List<X509Certificate> path = new ArrayList<>();
		path.add(target);
		return buildPathFrom(path, target, anchors);
	}

	// for each possible issuer, try to complete the chain
	protected CertPathBuilderResult buildPathFrom(
		List<X509Certificate> path,
		X509Certificate target,
		Set<TrustAnchor> anchors) throws InvalidAlgorithmParameterException {

		Set<TrustAnchor> filteredAnchors = CrlEntryEncoder.filterAnchors(target, anchors);

		// Once any anchor fits the current certificate, the search stops going deeper on this
		// branch, even if none of those anchors validates.
		if (filteredAnchors.isEmpty() == false) {
			CertPathBuilderResult result = buildPathForAnchors(path, filteredAnchors);
			if (result != null) {
				return result;
			}
		} else {
			List<X509Certificate> certs = findIssuerCandidates(target);
			for (X509Certificate cert : certs) {
				// Skips certificates already in the chain, so issuer loops such as mutual
				// cross-certificates cannot recurse forever.
				if (path.contains(cert)) {
					continue;
				}
				path.add(cert);
				CertPathBuilderResult result = buildPathFrom(path, cert, anchors);
				if (result != null) {
					return result;
				}
				// Backtracks before trying the next candidate; the contains check guarantees this
				// removes the copy that was just added.
				path.remove(cert);
			}
		}

		return null;
	}

	// path is complete at this point except for the trust anchor.
	// try each of the anchors.
	protected abstract CertPathBuilderResult buildPathForAnchors(
		List<X509Certificate> path,
		Set<TrustAnchor> anchors);

	protected List<X509Certificate> findCertificates(
		CertSelector selector,
		List<CertStore> certStores) throws InvalidAlgorithmParameterException {

		if ((selector instanceof X509CertSelector) == false) {
			throw new InvalidAlgorithmParameterException(
				"Target cert constraints must be X509CertSelector");
		}

		// Matches from every store are concatenated, so a certificate held in two stores appears
		// twice.
		List<X509Certificate> certs = new ArrayList<>();
		try {
			for (CertStore store: certStores) {
				certs.addAll((Collection<? extends X509Certificate>) store.getCertificates(selector));
			}
		} catch (CertStoreException e) {
			// The CertStoreException's own message is not carried into the new exception.
			throw new InvalidAlgorithmParameterException("Error reading cert store.");
		}

		return certs;
	}

	protected abstract List<X509Certificate> findIssuerCandidates(X509Certificate target)
		throws InvalidAlgorithmParameterException;

	// Looks for a trust anchor that itself satisfies the target constraints.
	protected abstract CertPathBuilderResult tryTrustAnchorsAsTarget();
}
