package com.rsa.cryptoj.cms;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate profile checks for trust anchors, CA certificates and other
 * certificates.
 */
public class CertificateProfileChecks {

	/* package */static final int FLAG_NONE = 0x0000;
	/**
	 * A non-CA subject's organization identifier must equal one of these four strings exactly,
	 * because matchesClauseNameOrFlag compares them with equals.
	 */
	private static final String CLAUSE_5B = "V1.0, Clause 5.(b)";
	private static final String CLAUSE_5C = "V1.0, Clause 5.(c)";
	private static final String CLAUSE_5D = "V1.0, Clause 5.(d)";
	private static final String CLAUSE_5E = "V1.0, Clause 5.(e)";

	/**
	 * Minimum modulus lengths, compared with BigInteger.bitLength(), so a 2047-bit modulus fails
	 * the 2048-bit rule.
	 */
	private static final int RSA_1024_BITS = 1024;
	private static final int RSA_2048_BITS = 2048;

	/**
	 * Modes for isSigAlgAcceptable and isKeyAcceptable. Mode 0, equal to FLAG_NONE, is used for
	 * self-issued CAs and is the only mode that admits MD5 and honours option flag 8.
	 */
	private static final int MODE_ISSUED = 1;
	private static final int MODE_CHAINED = 2;

	/**
	 * GregorianCalendar months are zero-based, and the instant is taken in the JVM's default time
	 * zone.
	 */
	private static final Date CUTOFF_NOV_2006 = new GregorianCalendar(2006,
			Calendar.NOVEMBER, 1).getTime();

	private static final Date CUTOFF_JAN_2011 = new GregorianCalendar(2011,
			Calendar.JANUARY, 1).getTime();

	/**
	 * Keys are dotted signature OIDs as returned by getSigAlgOID(). A signature algorithm missing
	 * from this map is rejected in every mode.
	 */
	private static final Map<String, String> SIGNATURE_HASH_MAP = new HashMap<String, String>();

	private static final List<String> STRONG_HASHES = new ArrayList<String>();
	private static final List<String> ALL_HASHES = new ArrayList<String>();

	static {
		SIGNATURE_HASH_MAP.put(Oid.MD5_WITH_RSA.toString(), "MD5");
		SIGNATURE_HASH_MAP.put(Oid.SHA1_WITH_RSA.toString(), "SHA1");
		SIGNATURE_HASH_MAP.put(Oid.SHA1_WITH_RSA_ALT.toString(), "SHA1");
		SIGNATURE_HASH_MAP.put(Oid.SHA256_WITH_RSA.toString(), "SHA256");
		SIGNATURE_HASH_MAP.put(Oid.SHA384_WITH_RSA.toString(), "SHA384");
		SIGNATURE_HASH_MAP.put(Oid.SHA512_WITH_RSA.toString(), "SHA512");

		// RSA and DSA with SHA-1 each have two OIDs. Both must be listed, or certificates using
		// the other OID are rejected.
		SIGNATURE_HASH_MAP.put(Oid.DSA_WITH_SHA1.toString(), "SHA1");
		SIGNATURE_HASH_MAP.put(Oid.DSA_WITH_SHA1_ALT.toString(), "SHA1");
		SIGNATURE_HASH_MAP.put(Oid.ECDSA_WITH_SHA1.toString(), "SHA1");
		SIGNATURE_HASH_MAP.put(Oid.ECDSA_WITH_SHA256.toString(), "SHA256");
		SIGNATURE_HASH_MAP.put(Oid.ECDSA_WITH_SHA384.toString(), "SHA384");
		SIGNATURE_HASH_MAP.put(Oid.ECDSA_WITH_SHA512.toString(), "SHA512");

		// SHA1 counts as strong here, so it is accepted for issued and chained certificates.
		STRONG_HASHES.add("SHA1");
		STRONG_HASHES.add("SHA256");
		STRONG_HASHES.add("SHA384");
		STRONG_HASHES.add("SHA512");

		ALL_HASHES.add("MD5");
		// This must run after STRONG_HASHES is filled, since addAll copies only the elements
		// present at the time.
		ALL_HASHES.addAll(STRONG_HASHES);
	}

	/**
	 * Returns the mask of all option flags understood by these checks.
	 */
	public static int getFlags() {
		// 31 is the union of the flags tested in this class: 1 + 2 + 4 + 8 + 0x10.
		return 31;

	}

	/**
	 * Checks that the EC key parameters name one of the accepted curves.
	 * 
	 * @param cert
	 * @return
	 */
	private static boolean isSuiteBEcCert(DecodedCertificate cert) {
		// Null parameters or a decoding failure give false.
		byte[] encodedAlgParams = DecodedCertificate.KeyParamsHelper.getAlgorithmParams(cert);
		if (encodedAlgParams != null) {
			try {
				ObjectIdentifier paramsOid = (ObjectIdentifier) Asn1Builder.decodeAs(
						Asn1TypeTags.INSTANCE, encodedAlgParams, 0);
				// P-521 is accepted here, while SuiteBChecks.isSuiteBEcCert accepts only P-256 and
				// P-384.
				if (paramsOid.equals(Oid.EC_P256.toObjectIdentifier())
						|| paramsOid.equals(Oid.EC_P384.toObjectIdentifier())
						|| paramsOid.equals(Oid.EC_P521.toObjectIdentifier())) {
					return true;
				}
			} catch (Asn1Exception e) {
			}
		}
		return false;
	}

	/**
	 * Checks a trust anchor against the base profile: the version and basic
	 * constraints rule and the CA key usage rule.
	 */
	/* package */static boolean meetsBaseProfile(X509Certificate x509Cert) {
		return isVersionAcceptable(x509Cert) && isBasicCaUsage(x509Cert);
	}

	/**
	 * Check self-signed cert for validity.
	 * 
	 * @param x509cert
	 * @param optionFlags
	 * @return
	 */
	public static boolean isSelfSignedValid(X509Certificate x509cert,
			int optionFlags) {
		// check issuer = subject
		if (!x509cert.getIssuerX500Principal().equals(
				x509cert.getSubjectX500Principal())) {
			return false;
		}
		return isRootProfileValid(x509cert, optionFlags);

	}

	/**
	 * Checks the subject public key: EC keys must use an accepted curve, RSA
	 * keys must be long enough for the given mode. Other keys are rejected.
	 * 
	 * @param x509Cert
	 * @param mode
	 * @param optionFlags
	 * @return
	 */
	/* package */static boolean isKeyAcceptable(X509Certificate x509Cert,
			int mode, int optionFlags) {
		// Only DecodedCertificate instances work; any other X509Certificate throws
		// ClassCastException.
		DecodedCertificate cert = (DecodedCertificate) x509Cert;
		String keyAlgorithm = DecodedCertificate.KeyParamsHelper.getKeyAlgorithm(cert);
		if (keyAlgorithm.equals("EC")) {
			return isSuiteBEcCert(cert);
		} else if (keyAlgorithm.equals("RSA")) {
			return isRsaKeySizeOk(x509Cert, mode, optionFlags);
		}
		// Keys other than EC and RSA are rejected, even though DSA signatures appear in
		// SIGNATURE_HASH_MAP.
		return false;
	}

	/**
	 * Determines if a cert has a certificate policies extension containing one
	 * of the user specified policy identifiers.
	 */
	/* package */static boolean isPolicyMappedValid(X509Certificate x509Cert,
			List<String> pcOids) {

		// Short-circuit order matters: hasAllowedPolicy reads the policies extension without a
		// null check, so presence must be confirmed first.
		return CertUtils.hasExtension(x509Cert, Oid.CERTIFICATE_POLICIES)
				&& hasAllowedPolicy(x509Cert, pcOids)
				&& checkPolicyOids(x509Cert);

	}

	/**
	 * Checks a certificate against the profile for its role: self-issued CA,
	 * other CA, or non-CA certificate.
	 * 
	 * @param x509cert
	 * @param pcOids
	 * @return
	 */
	public static boolean isValidCertificate(
			X509Certificate x509cert, List<String> pcOids, int optionFlags) {

		// A certificate without extensions has no basic constraints, so it is rejected before any
		// role is chosen.
		if (!CertUtils.hasExtensions(x509cert)) {
			return false;
		}
		// This test must come before the plain isCA test, or self-issued CAs would get the
		// issued-CA checks.
		if (x509cert.getIssuerX500Principal().equals(
				x509cert.getSubjectX500Principal())
				&& CertUtils.isCA(x509cert)) {
			// self-issued CA
			return isRootProfileValid(x509cert, optionFlags);
		}
		if (CertUtils.isCA(x509cert)) {
			return isValidIssuedCert(x509cert, optionFlags);
		}
		// Every non-CA certificate lands here, including self-issued ones, and needs the caller's
		// policy OIDs.
		return isValidCrossCert(x509cert, pcOids, optionFlags);
	}

	/**
	 * *
	 * <P>
	 * Checks if required subject name attributes are present.
	 */
	private static boolean hasRequiredNameAttributes(X500Principal x500) {
		if (CertUtils.hasAttribute(x500, Oid.ORGANIZATIONAL_ATTRIBUTE)) {
			return CertUtils.hasAttribute(x500, Oid.STATE_OR_PROVINCE_NAME)
					&& CertUtils.hasAttribute(x500, Oid.LOCALITY_NAME);
		} else {
			return CertUtils.hasAttribute(x500, Oid.STATE_OR_PROVINCE_NAME)
					&& CertUtils.hasAttribute(x500, Oid.LOCALITY_NAME);
		}
	}

	/**
	 * Checks if the Organizational Identifier matches the value of a clause
	 * from the certificate requirements, or is not present when it need not be
	 * 
	 * @param x500
	 * @return
	 */
	private static boolean matchesClauseNameOrFlag(X500Principal x500,
			int optionFlags) {
		boolean result = false;

		// When the attribute is present, its value alone decides and flag 1 is ignored; flag 1
		// only permits its absence.
		if (CertUtils.hasAttribute(x500, Oid.ORGANIZATION_IDENTIFIER)) {
			Asn1Node rdn = CertUtils.getAttribute(x500, Oid.ORGANIZATION_IDENTIFIER);
			Asn1Node value = Asn1Builder
					.decode("DirectoryString", rdn.copyBytes(), 0);
			String id = value.toString();
			result = id.equals(CLAUSE_5B) || id.equals(CLAUSE_5C)
					|| id.equals(CLAUSE_5D) || id.equals(CLAUSE_5E);
			return result;
		}

		return ((optionFlags & 1) != 0);
	}

	/**
	 * Check certificate is in CERT ONLY role based on its key usage flags.
	 * 
	 * @param x509Cert
	 * @return
	 */
	/* package */static boolean isCertSignOnly(X509Certificate x509Cert) {
		boolean[] bits = x509Cert.getKeyUsage();
		// Indexes follow the KeyUsage bit order: 5 is keyCertSign and 6 is cRLSign. Exactly those
		// two must be set and the other seven clear.
		return bits != null && !bits[0] && !bits[1] && !bits[2] && !bits[3]
				&& !bits[4] && bits[5] && bits[6] && !bits[7] && !bits[8];
	}

	/**
	 * Checks a CA certificate that is not self-issued against the policy,
	 * extension, signature and key requirements.
	 */
	/* package */static boolean isValidIssuedCert(X509Certificate x509Cert,
			int optionFlags) {

		return isValidPolicyCert(x509Cert, optionFlags)
				&& isSigAlgAcceptable(x509Cert, MODE_ISSUED)
				&& isKeyAcceptable(x509Cert, MODE_ISSUED, optionFlags);
	}

	/**
	 * *
	 * <P>
	 * Checks the RSA modulus length for the given mode. Keys of certificates
	 * valid from CUTOFF_JAN_2011 on need at least 2048 bits; older ones may
	 * have 1024 bits. For chained certificates that also holds only if they
	 * expire by CUTOFF_JAN_2011. In mode zero 1024 bits are enough only when
	 * the option flag 8 is set.
	 * 
	 * @param x509cert
	 * @return true if key size is ok.
	 */
	private static boolean isRsaKeySizeOk(X509Certificate x509cert, int mode,
			int optionFlags) {
		boolean result = true;

		// The cast holds because isKeyAcceptable calls this only when the key algorithm is "RSA".
		RSAPublicKey pubkey = (RSAPublicKey) x509cert.getPublicKey();
		if (mode == MODE_ISSUED) {
			// compareTo <= 0 means notBefore is on or after the cutoff.
			if (CUTOFF_JAN_2011.compareTo(x509cert.getNotBefore()) <= 0) {
				result = pubkey.getModulus().bitLength() >= RSA_2048_BITS;
			} else {
				result = pubkey.getModulus().bitLength() >= RSA_1024_BITS;
			}
		} else if (mode == MODE_CHAINED) {
			if (CUTOFF_JAN_2011.compareTo(x509cert.getNotBefore()) <= 0) {
				result = pubkey.getModulus().bitLength() >= RSA_2048_BITS;
			} else if (CUTOFF_JAN_2011.compareTo(x509cert.getNotAfter()) >= 0) {
				result = pubkey.getModulus().bitLength() >= RSA_1024_BITS;
			} else {
				result = pubkey.getModulus().bitLength() >= RSA_2048_BITS;
			}
		} else if (mode == FLAG_NONE) {
			// Option flag 8 lowers the trust-anchor minimum from 2048 to 1024 bits.
			if ((optionFlags & 8) != 0) {
				result = pubkey.getModulus().bitLength() >= RSA_1024_BITS;
			} else {
				result = pubkey.getModulus().bitLength() >= RSA_2048_BITS;
			}
		}
		return result;
	}

	/**
	 * *
	 * 
	 * <P>
	 * Checks if the certificate policies extension contains one of the given
	 * policy identifiers.
	 * 
	 * @param x509cert
	 * @param pcOids
	 * @return
	 */
	/* package */static boolean hasAllowedPolicy(X509Certificate x509cert,
			List<String> pcOids) {
		boolean result = false;
		Asn1Node policyConstraints = CertUtils
				.getExtension(x509cert, Oid.CERTIFICATE_POLICIES);
		// Each element is a PolicyInformation. The first identifier found in pcOids ends the
		// search, and an empty pcOids always gives false.
		for (int i = 0; i < policyConstraints.size(); i++) {
			Asn1Node info = policyConstraints.getElement(i);
			String value = info.getField("policyIdentifier").toString();
			if (pcOids.contains(value)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Checks a non-CA certificate against the subject name, policy, signature
	 * and key requirements.
	 * 
	 * @param x509Cert
	 * @return
	 */
	/* package */static boolean isValidCrossCert(X509Certificate x509Cert,
			List<String> pcOids, int optionFlags) {

		return isValidSubjectName(x509Cert, optionFlags)
				&& isPolicyMappedValid(x509Cert, pcOids)
				&& isSigAlgAcceptable(x509Cert, MODE_CHAINED)
				&& isKeyAcceptable(x509Cert, MODE_CHAINED, optionFlags);
	}

	/**
	 * Checks the version rule: v3 certificates with notBefore on or after
	 * CUTOFF_NOV_2006 must be CAs with critical basic constraints.
	 * 
	 * @param x509Cert
	 * @return
	 */
	/* package */static boolean isVersionAcceptable(X509Certificate x509Cert) {
		// Certificates other than v3, and v3 ones starting before the cutoff, pass without this
		// check.
		if (x509Cert.getVersion() == 3
				&& CUTOFF_NOV_2006.compareTo(x509Cert.getNotBefore()) <= 0) {
			// restriction applied to certificates with notBefore on or after 2006-11-01
			return CertUtils.isCA(x509Cert)
					&& CertUtils.hasCriticalExtension(x509Cert, Oid.BASIC_CONSTRAINTS);
		}
		return true;
	}

	/**
	 * Checks if the subject name has the required attributes, the
	 * organization identifier names an accepted clause (or the option flag
	 * allows its absence), and the validity is at most 27 months.
	 * 
	 * @param x509Cert
	 * @param optionFlags
	 * @return
	 */
	/* package */static boolean isValidSubjectName(X509Certificate x509Cert,
			int optionFlags) {
		X500Principal subjectPrincipal = x509Cert.getSubjectX500Principal();
		return CertUtils.hasAttribute(subjectPrincipal, Oid.COUNTRY_NAME)
				&& (CertUtils.hasAttribute(subjectPrincipal, Oid.COMMON_NAME) || CertUtils.hasExtension(x509Cert, Oid.SUBJECT_ALT_NAME))
				&& matchesClauseNameOrFlag(subjectPrincipal, optionFlags)
				&& hasRequiredNameAttributes(subjectPrincipal)
				&& CertUtils.hasAttribute(subjectPrincipal, Oid.ORGANIZATIONAL_UNIT_NAME)
				&& CertUtils.hasAttribute(subjectPrincipal, Oid.SURNAME)
				&& CertUtils.hasAttribute(subjectPrincipal, Oid.SERIAL_NUMBER)
				&& CertUtils.hasAttribute(subjectPrincipal, Oid.ORGANIZATION_NAME)
				&& isValidityWithin27Months(x509Cert);

	}

	/**
	 * *
	 * <P>
	 * Checks that CRL distribution points or authority information access is
	 * present as a non-critical extension and neither is critical.
	 * 
	 * @param x509Cert
	 * @return
	 */

	/* package */static boolean checkPolicyOids(X509Certificate x509Cert) {

		return (CertUtils.hasNonCriticalExtension(x509Cert,
				Oid.CRL_DISTRIBUTION_POINTS) || CertUtils.hasNonCriticalExtension(
				x509Cert, Oid.AUTHORITY_INFO_ACCESS))
				&& !CertUtils.hasCriticalExtension(x509Cert,
						Oid.CRL_DISTRIBUTION_POINTS) && !CertUtils.hasCriticalExtension(x509Cert,
						Oid.AUTHORITY_INFO_ACCESS);

	}

	/**
	 * Checks the policy flag, the revocation information extensions, the
	 * version rule, key usage criticality and the required key usage.
	 * 
	 * @param x509Cert
	 * @return
	 */
	static boolean isValidPolicyCert(X509Certificate x509Cert, int optionFlags) {
		// CRL distribution points are mandatory here, while authority information access may
		// appear only as non-critical.
		return passesPolicyFlag(x509Cert, optionFlags)
				&& CertUtils.hasNonCriticalExtension(x509Cert,
						Oid.CRL_DISTRIBUTION_POINTS)
				&& !CertUtils.hasCriticalExtension(x509Cert,
						Oid.AUTHORITY_INFO_ACCESS) && isVersionAcceptable(x509Cert)
				&& checkPolicyMappingFlag(x509Cert, optionFlags)
				&& hasRequiredKeyUsage(x509Cert, optionFlags);
	}

	/**
	 * Check if NotAfter is at most 27 months after NotBefore.
	 * 
	 * @param x509Cert
	 * @return
	 */
	/* package */static boolean isValidityWithin27Months(X509Certificate x509Cert) {
		// Calendar.add clamps the day of the month: a notBefore of 30 November plus 27 months
		// gives the last day of February. The default time zone applies.
		Calendar benchmark = new GregorianCalendar();
		benchmark.setTime(x509Cert.getNotBefore());
		benchmark.add(Calendar.MONTH, 27);
		Date validUntilDate = benchmark.getTime();
		// A notAfter exactly at the limit passes, since only after() rejects.
		return !x509Cert.getNotAfter().after(validUntilDate);
	}

	/**
	 * Checks if the signature hash algorithm is strong enough.
	 * 
	 * @param x509Cert
	 * @param mode
	 * @return
	 */
	/* package */static boolean isSigAlgAcceptable(X509Certificate x509Cert,
			int mode) {
		boolean result = false;

		// An unknown signature OID yields null and is rejected.
		String hash = SIGNATURE_HASH_MAP.get(x509Cert.getSigAlgOID());
		if (hash != null) {
			List<String> allowedHashes = mode == FLAG_NONE ? ALL_HASHES
					: STRONG_HASHES;
			result = allowedHashes.contains(hash);
		}
		return result;
	}

	/**
	 * Check if a cert is a basic (CA) cert by version, date, and key usage. If
	 * version != 3, or notBefore < CUTOFF_NOV_2006, then this function returns
	 * true. Otherwise, it only returns true if key usage is present and both
	 * the keyCertSign and cRLSign flags are set.
	 * 
	 * @param x509Cert
	 * @return
	 */
	private static boolean isBasicCaUsage(X509Certificate x509Cert) {
		boolean result = true;
		if ((x509Cert.getVersion() == 3 && CUTOFF_NOV_2006.compareTo(x509Cert
				.getNotBefore()) <= 0)) {
			// restriction applied to certificates with notBefore on or after
			// 2006-11-01
			boolean[] ku = x509Cert.getKeyUsage();
			if (ku != null) {
				// Both keyCertSign (5) and cRLSign (6) must be set; other bits are not checked. A
				// missing key usage fails.
				result = ku[5] && ku[6];
			} else {
				result = false;
			}
		}
		return result;
	}

	private static boolean isRootProfileValid(X509Certificate x509Cert,
			int optionFlags) {

		// Mode 0 here applies the trust-anchor rules: MD5 is accepted and option flag 8 allows
		// 1024-bit RSA.
		return meetsBaseProfile(x509Cert) && isSigAlgAcceptable(x509Cert, 0)
				&& isKeyAcceptable(x509Cert, 0, optionFlags);
	}

	private static boolean hasRequiredKeyUsage(X509Certificate x509Cert,
			int optionFlags) {
		// Flag 2 relaxes the rule to "at least keyCertSign and cRLSign". Without it, those must be
		// the only bits set.
		if ((optionFlags & 2) != 0) {
			return isBasicCaUsage(x509Cert);
		} else {
			return isCertSignOnly(x509Cert);
		}
	}

	/**
	 * Key usage must be critical; with option flag 4 a non-critical key usage
	 * is accepted too.
	 */
	private static boolean checkPolicyMappingFlag(X509Certificate x509Cert,
			int optionFlags) {
		if ((optionFlags & 4) != 0 && CertUtils.hasNonCriticalExtension(
				x509Cert, Oid.KEY_USAGE)) {
			return true;
		}
		return CertUtils.hasCriticalExtension(
				x509Cert, Oid.KEY_USAGE);
	}

	/**
	 * Looks up the certificate policies extension when option flag 0x10 is
	 * set; the result does not affect the outcome.
	 */
	private static boolean passesPolicyFlag(X509Certificate x509Cert,
			int optionFlags) {

		if ((optionFlags & 0x10) != 0) {
			CertUtils.hasExtension(x509Cert, Oid.CERTIFICATE_POLICIES);
		}
		return true;
	}

}
