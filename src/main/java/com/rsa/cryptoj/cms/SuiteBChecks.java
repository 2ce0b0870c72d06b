package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.security.interfaces.ECPublicKey;

/**
 * Utility functions for checking NSA Suite B conformance.
 */
public class SuiteBChecks {

	/**
	 * Checks that a public key matches the Suite B curve of the given
	 * signature algorithm. Without a key, only the algorithm is checked.
	 * 
	 * @param algo
	 * @param key
	 * @return
	 */
	public static boolean matchesSuiteBAlgorithm(Oid algo,
			PublicKey key) {
		// With no key, only the algorithm can be judged, so either Suite B ECDSA algorithm passes.
		if (key == null)
			return Oid.ECDSA_WITH_SHA256.equals(algo)
					|| Oid.ECDSA_WITH_SHA384.equals(algo);
		
		try {
			Asn1Node keyAlgId = Asn1Builder.decode(
					"SubjectPublicKeyInfo", key.getEncoded(), 0).getField("algorithm");
			// Missing parameters, or an ASN.1 NULL as RSA keys carry, cannot name a curve and give
			// false.
			Asn1Constructed params = (Asn1Constructed)keyAlgId.getField("parameters");

			// tag 5 is an ASN.1 NULL
			if (params == null || params.getType().getTag() == 5) {
				return false;
			}

			byte[] paramsbytes = params.copyBytes();
			ObjectIdentifier namedCurveOid = (ObjectIdentifier) Asn1Builder.decodeAs(
					Asn1TypeTags.INSTANCE, paramsbytes, 0);

			// The curve must fit the hash: SHA-256 with P-256 and SHA-384 with P-384. Any other
			// algorithm falls through to false.
			if (Oid.ECDSA_WITH_SHA256.equals(algo)) {
				return (namedCurveOid.equals(Oid.EC_P256
						.toObjectIdentifier()));
			} else if (Oid.ECDSA_WITH_SHA384.equals(algo)) {
				return (
						namedCurveOid.equals(Oid.EC_P384
								.toObjectIdentifier()));
			}

		} catch (Asn1Exception e) {
		}
		return false;
	}


	
	/**
	 * Only P-256 and P-384 are accepted here; P-521, which CertificateProfileChecks allows, is
	 * rejected.
	 */
	public static boolean isSuiteBEcCert(DecodedCertificate cert) {
		String keyAlgorithm = DecodedCertificate.KeyParamsHelper.getKeyAlgorithm(cert);
		byte[] encodedAlgParams = DecodedCertificate.KeyParamsHelper.getAlgorithmParams(cert);
		if ("EC".equals(keyAlgorithm) && encodedAlgParams != null) {
			try {
				ObjectIdentifier paramsOid = (ObjectIdentifier) Asn1Builder.decodeAs(
						Asn1TypeTags.INSTANCE, encodedAlgParams, 0);
				if (paramsOid.equals(Oid.EC_P256.toObjectIdentifier())
						|| paramsOid.equals(Oid.EC_P384.toObjectIdentifier())) {
					return true;
				}
			} catch (Asn1Exception e) {
			}
		}
		return false;
	}


	/**
	 * Suite B signatures must be ECDSA with sha256 or sha384 on the matching
	 * curve.
	 * 
	 * @param cert
	 * @param issuerKey
	 * @return
	 */
	public static boolean isSuiteBSignature(DecodedCertificate cert,
			PublicKey issuerKey) {
		// The curve is checked against the issuer's key, not the key inside the certificate.
		Oid sigAlg = AlgorithmRegistry.lookup(
				3, cert.getSigAlgOID());
		return matchesSuiteBAlgorithm(sigAlg, issuerKey);
	}

	/**
	 * Checks that the curve order of the candidate key is at least as big as
	 * that of the subject key.
	 * 
	 * @param subjectKey
	 * @param candidateKey
	 * @return
	 * @throws InvalidKeyException
	 *             if either key is not an EC key
	 */
	public static boolean isCompatibleCurve(PublicKey subjectKey,
			PublicKey candidateKey) throws InvalidKeyException {
		// a missing candidate key is accepted
		if (candidateKey == null)
			return true;
		// both keys must be EC keys
		if (subjectKey instanceof ECPublicKey
				&& candidateKey instanceof ECPublicKey) {
			// For example, a P-256 subject key with a P-384 candidate passes, the reverse fails,
			// and equal orders pass.
			BigInteger order1 = ((ECPublicKey) subjectKey).getParams()
					.getOrder();
			BigInteger order2 = ((ECPublicKey) candidateKey).getParams()
					.getOrder();
			return (order2.compareTo(order1) != -1);
		}
		// Reached only with a non-null candidate; any non-EC key on either side throws rather than
		// returning false.
		throw new InvalidKeyException("Unsupported Public Key for Suite B");
	}

	/**
	 * CRL version must be 1
	 * 
	 * @param crl
	 * @return
	 */
	public static boolean isVersion1Crl(X509CRL crl) {
		// X509CRL.getVersion counts from 1, so this accepts only v1 CRLs.
		return crl.getVersion() == 1;
	}

	/**
	 * Suite B signature within a CRL must be ECDSA with sha256 or sha384 on
	 * the matching curve.
	 * 
	 * @param crl
	 * @param key
	 * @return
	 */
	public static boolean isSuiteBCrlSignature(X509CRL crl,
			PublicKey key) {
		Oid sigAlg = AlgorithmRegistry.lookup(
				3, crl.getSigAlgOID());
		return matchesSuiteBAlgorithm(sigAlg, key);
	}

	/**
	 * Checks a certificate against the Suite B profile for its role:
	 * self-issued CA (root), other CA (intermediate), or end entity.
	 * 
	 * @param x509cert
	 * @return
	 */
	public static boolean isSuiteBCertificate(
			X509Certificate x509cert) {

		if (!CertUtils.hasExtensions(x509cert)) {
			return false;
		}
		if (x509cert.getIssuerX500Principal().equals(
				x509cert.getSubjectX500Principal())
				&& CertUtils.isCA(x509cert)) {
			// Order matters as in CertificateProfileChecks: self-issued CAs must be routed before
			// the general CA test.
			return isSuiteBRoot(x509cert);
		}
		if (CertUtils.isCA(x509cert)) {
			return isSuiteBIntermediate(x509cert);
		}
		return isSuiteBEndEntity(x509cert);
	}

	static boolean hasKeyIdentifier(X509Extension x509) {
		// An authority key identifier holding only issuer and serial number has no keyIdentifier
		// field, so it fails.
		Asn1Node value = CertUtils.getExtension(x509, Oid.AUTHORITY_KEY_IDENTIFIER);
		if (value != null) {
			Asn1OctetString keyId = (Asn1OctetString) value
					.getField("keyIdentifier");
			return keyId != null;
		} else {
			return false;
		}
	}

	public static boolean hasNoUniqueIds(DecodedCertificate cert) {
		return cert.getIssuerUniqueID() == null
				&& cert.getSubjectUniqueID() == null;
	}

	public static boolean isSuiteBCrl(X509CRL crl) {

		// Both the authority key identifier, with a key identifier, and the CRL number must be
		// present and non-critical.
		return CertUtils.hasNonCriticalExtension(crl,
				Oid.AUTHORITY_KEY_IDENTIFIER) && hasKeyIdentifier(crl)
				&& CertUtils
						.hasNonCriticalExtension(crl, Oid.CRL_NUMBER);
	}

	/**
	 * A certificate is considered a suite b root if it has a non-critical
	 * subject key identifier, critical key usage with both CertSign and
	 * CRLSign, critical basic constraints marking a CA, and no path length
	 * limit.
	 * 
	 * @param x509
	 * @return
	 */
	/* package */static boolean isSuiteBRoot(X509Certificate x509) {
		// mandatory extensions.
		return CertUtils
				.hasNonCriticalExtension(x509, Oid.SUBJECT_KEY_IDENTIFIER)
				&& CertUtils.hasCriticalExtension(x509,
						Oid.KEY_USAGE)
				&& hasCertSignAndCrlSign(x509)
				&& CertUtils.hasCriticalExtension(x509, Oid.BASIC_CONSTRAINTS)
				&& CertUtils
						.isCA(x509)
		// path length must be unlimited
				&& x509.getBasicConstraints() == Integer.MAX_VALUE;
	}

	/**
	 * Checks if cert version is 3.
	 * 
	 * @param cert
	 * @return
	 */
	public static boolean isVersion3(DecodedCertificate cert) {
		return cert.getVersion() == 3;
	}

	/**
	 * Verify a certificate is valid when treated as a Suite B Intermediate. v3
	 * cert must have the following extensions: AuthorityKeyID with a key
	 * identifier, BasicConstraints with option flag cA set to TRUE,
	 * SubjectKeyIdentifier, KeyUsage with certSign and cRLSign flags set,
	 * Certificate Polices with no Policy Qualifiers.
	 * 
	 * @param x509Cert
	 * @return
	 */
	/* package */static boolean isSuiteBIntermediate(X509Certificate x509Cert) {
		// mandatory
		return CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.AUTHORITY_KEY_IDENTIFIER)
				&& hasKeyIdentifier(x509Cert)
				&& CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.SUBJECT_KEY_IDENTIFIER)
				&& CertUtils.hasCriticalExtension(x509Cert,
						Oid.KEY_USAGE)
				&& hasCertSignAndCrlSign(x509Cert)
				&& CertUtils.hasCriticalExtension(x509Cert, Oid.BASIC_CONSTRAINTS)
				&& CertUtils.isCA(x509Cert)
				&& CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.CERTIFICATE_POLICIES)
				&& SuiteBChecks.hasValidPolicies(x509Cert);
	}

	/**
	 * Checks the intermediate requirements and, in addition, an unlimited path
	 * length.
	 * 
	 * @return True if the certificate passes
	 */
	static boolean isSuiteBLeaf(X509Certificate x509Cert) {
		return CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.AUTHORITY_KEY_IDENTIFIER)
				&& hasKeyIdentifier(x509Cert)
				&& CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.SUBJECT_KEY_IDENTIFIER)
				&& CertUtils.hasCriticalExtension(x509Cert,
						Oid.KEY_USAGE)
				&& hasCertSignAndCrlSign(x509Cert)
				&& CertUtils.hasCriticalExtension(x509Cert, Oid.BASIC_CONSTRAINTS)
				&& CertUtils.isCA(x509Cert)
				&& x509Cert.getBasicConstraints() == Integer.MAX_VALUE
				&& CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.CERTIFICATE_POLICIES)
				&& SuiteBChecks.hasValidPolicies(x509Cert);
	}

	/**
	 * A certificate is considered a suite b end entity if it has a
	 * non-critical authority key identifier with a key identifier, critical
	 * key usage with digitalSignature or keyAgreement, non-critical
	 * certificate policies without qualifiers, and a valid subject alternative
	 * name setup.
	 * 
	 * @param x509Cert
	 * @return
	 */
	/* package */static boolean isSuiteBEndEntity(X509Certificate x509Cert) {
		return CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.AUTHORITY_KEY_IDENTIFIER)
				&& hasKeyIdentifier(x509Cert)
				&& CertUtils.hasCriticalExtension(x509Cert, Oid.KEY_USAGE)
				&& SuiteBChecks.hasDigitalSigOrKeyAgree(x509Cert)
				&& CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.CERTIFICATE_POLICIES)
				&& SuiteBChecks.hasValidPolicies(x509Cert)
				&& SuiteBChecks.hasValidSubjectExtension(x509Cert);
	}

	/**
	 * Checks that the certificate policies extension is present and that each
	 * policy has an identifier and no policy qualifiers.
	 * 
	 * @param certificate
	 * @return
	 */
	/* package */static boolean hasValidPolicies(X509Certificate certificate) {
		Asn1Node certPolicies = CertUtils.getExtension(
				certificate, Oid.CERTIFICATE_POLICIES);
		if (certPolicies != null) {
			for (int i = 0; i < certPolicies.size(); i++) {
				Asn1Node policyInfo = certPolicies.getElement(i);
				String policyOid = policyInfo.getField("policyIdentifier")
						.toString();
				Asn1Node pQs = policyInfo.getField("policyQualifiers");
				// One qualifier anywhere fails the whole extension. An empty policy sequence
				// passes.
				if (policyOid == null || pQs != null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/* package */static boolean hasCertSignAndCrlSign(
			X509Certificate certificate) {
		boolean[] keyUsage = certificate.getKeyUsage();
		// The length check guards short key usage arrays; index 6 needs at least 7 entries.
		if (keyUsage != null && keyUsage.length >= 7) {
			return keyUsage[5]
					&& keyUsage[6];
		}
		return false;
	}

	/* package */static boolean hasDigitalSigOrKeyAgree(
			X509Certificate certificate) {
		boolean[] keyUsage = certificate.getKeyUsage();
		// Index 0 is digitalSignature and 4 is keyAgreement; either one is enough.
		if (keyUsage != null && keyUsage.length >= 5) {
			return keyUsage[0]
					|| keyUsage[4];
		}
		return false;
	}

	/* package */static boolean hasValidSubjectExtension(X509Certificate cert) {
		if (cert.getSubjectX500Principal().getName().length() == 0) {
			// an empty subject needs a critical subject alternative name
			return CertUtils.hasCriticalExtension(cert,
					Oid.SUBJECT_ALT_NAME);
		} else {
			// A subject with no alternative name needs nothing further.
			if ((cert.getExtensionValue(Oid.SUBJECT_ALT_NAME.toString()) != null)) {
				// with a subject present, the alternative name must be
				// non-critical
				return CertUtils.hasNonCriticalExtension(cert,
						Oid.SUBJECT_ALT_NAME);
			} else {
				return true;
			}
		}
	}
}
