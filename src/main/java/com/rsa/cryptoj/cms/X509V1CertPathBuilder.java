/*
 * Builds a certificate path for X509V1BuilderParameters. engineBuild stores the parameters and a
 * fresh X509V1PathValidator in fields that the other overrides read. It first returns an empty
 * path if a trust anchor itself satisfies the target constraints, then collects target candidates
 * from the cert stores and runs the inherited depth-first search on each. The first chain the
 * validator accepts is returned; otherwise the last validation failure message is thrown.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.X509V1BuilderParameters;
import com.rsa.jcp.X509V1BuilderResult;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jcp.X509V1ValidatorResult;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class X509V1CertPathBuilder extends CertPathBuilderBase {

	/**
	 * Reassigned on every engineBuild call; the override methods read it and must not run before
	 * it is set.
	 */
	private X509V1BuilderParameters builderParams;

	public X509V1CertPathBuilder(FipsContextState parameters, List<DeviceType> trustList) {
		super(parameters, trustList);
	}

	@Override
	protected CertPathBuilderResult buildPathForAnchors(
		List<X509Certificate> path,
		Set<TrustAnchor> anchors) {

		CertPathBuilderResult result = null;
		try {
			X509V1ValidatorParameters validatorParams =
				new X509V1ValidatorParameters(anchors);
			// Only the revocation flag and the cert stores are copied from the builder parameters
			// into the validator parameters.
			validatorParams.setRevocationEnabled(builderParams.isRevocationEnabled());
			for (CertStore store : builderParams.getCertStores()) {
				validatorParams.addCertStore(store);
			}
			// path holds the target first and the certificate nearest the anchor last, which is
			// the order the validator walks backwards.
			CertPath joinedPath = helper.engineGenerateCertPath(path);

			X509V1ValidatorResult validatorResult = (X509V1ValidatorResult)
				validator.validate(joinedPath, validatorParams);
			result = new X509V1BuilderResult(
				joinedPath,
				validatorResult.getTrustAnchor(),
				validatorResult.getPublicKey());
		} catch (GeneralSecurityException e) {
			// Failures are not thrown: returning null lets the search try other issuers, and the
			// stored message becomes the final error if nothing succeeds.
			failureReason = e.getMessage();
			return null;
		}
		return result;

	}

	@Override
	protected List<X509Certificate> findIssuerCandidates(X509Certificate target)
		throws InvalidAlgorithmParameterException {

		X509CertSelector selector = new X509CertSelector();
		try {
			// Candidates are certificates whose subject equals the target's issuer, given to the
			// selector in encoded form.
			selector.setSubject(target.getIssuerX500Principal().getEncoded());
		} catch (IOException e) {
			throw new Error();
		}

		List<X509Certificate> certs = new ArrayList<>();
		for (CertStore store : builderParams.getCertStores()) {
			try {
				certs.addAll((Collection<? extends X509Certificate>) store.getCertificates(selector));
			} catch (CertStoreException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
		}
		// A self-issued target matches its own selector, so every copy is removed, since the same
		// certificate may come from several stores.
		while (certs.contains(target)) {
			certs.remove(target);
		}
		return certs;
	}

	@Override
	protected CertPathBuilderResult tryTrustAnchorsAsTarget() {
		X509CertSelector selector = builderParams.getTargetCertConstraints();
		X509V1BuilderResult result = null;
		X509CertPathImpl emptyPath;
		try {
			// Results from this method carry an empty path, because the anchor itself is the
			// target.
			emptyPath = new X509CertPathImpl(new ArrayList<>());
		} catch (CertificateException e) {
			return result;
		}
	
		for (TrustAnchor anchor : builderParams.getTrustAnchors()) {
			X509Certificate possible = anchor.getTrustedCert();
			if (possible == null) {
				// An anchor without a certificate can only be compared by name: it matches when
				// its CA name equals the issuer constraint of the target selector, and never when
				// that constraint is unset.
				if (anchor.getCA().equals(selector.getIssuer())) {
					result = new X509V1BuilderResult(
						emptyPath,
						anchor,
						anchor.getCAPublicKey());
					break;
				}
			} else {
				// The first anchor in set iteration order that matches wins.
				if (selector.match(possible)) {
					result = new X509V1BuilderResult(
						emptyPath,
						anchor,
						possible.getPublicKey());
					break;
				}
			}
		}
		return result;
	
	}

	@Override
	public CertPathBuilderResult engineBuild(CertPathParameters params)
		throws InvalidAlgorithmParameterException, CertPathBuilderException {

		if ((params instanceof X509V1BuilderParameters) == false) {
			throw new InvalidAlgorithmParameterException("Parameters must be PKIXBuilderParameters");
		}
		builderParams = (X509V1BuilderParameters) params;
		validator = new X509V1PathValidator(parameters, trustList);

		CertPathBuilderResult result = null;

		result = tryTrustAnchorsAsTarget();
		if (result != null) {
			return result;
		}

		List<X509Certificate> targets = findCertificates(
			builderParams.getTargetCertConstraints(),
			builderParams.getCertStores());
		if (targets.isEmpty() == true) {
			// Finding no target at all is a parameter error, distinct from the builder exception
			// thrown when targets exist but none chains.
			throw new InvalidAlgorithmParameterException(NO_TARGET_MESSAGE);
		}

		// Targets are tried in the order the stores returned them, and each one starts a fresh
		// path.
		for (X509Certificate target : targets) {
			result = buildPath(target, builderParams.getTrustAnchors());
			if (result != null) {
				return result;
			}
		}

		if (failureReason == null) {
			failureReason = NO_PATH_MESSAGE;
		}
		throw new CertPathBuilderException(failureReason);

	}

}
