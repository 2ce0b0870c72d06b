/*
 * Turns JVM settings into revocation-checking parameters when the caller gave none.
 * getOcspParameters reads the ocsp.* java.security properties, finds the responder certificate
 * they name among the PKIX trust anchors and cert stores, and wraps the responder URL and
 * certificate in a single responder configuration. getCrlDpParameters reads the CRLDP enable flags
 * and the http.proxyHost and http.proxyPort system properties. Both return null when their feature
 * is not switched on, and malformed property values surface as InvalidAlgorithmParameterException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CRLDPParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RevocationConfig {
	public static final String SUN_CRLDP_PROPERTY = "com.sun.security.enableCRLDP";
	public static final String IBM_CRLDP_PROPERTY = "com.ibm.security.enableCRLDP";
	public static final String OCSP_ENABLE_PROPERTY = "ocsp.enable";
	public static final String OCSP_RESPONDER_URL_PROPERTY = "ocsp.responderURL";
	public static final String OCSP_RESPONDER_SUBJECT_PROPERTY = "ocsp.responderCertSubjectName";
	public static final String OCSP_RESPONDER_ISSUER_PROPERTY = "ocsp.responderCertIssuerName";
	public static final String OCSP_RESPONDER_SERIAL_PROPERTY = "ocsp.responderCertSerialNumber";

	/**
	 * Matches a single colon or space; used to strip separators from the responder serial number.
	 */
	private static final Pattern separatorPattern = Pattern.compile("[: ]");

	private RevocationConfig() {}

	static OCSPParameters getOcspParameters(
		PKIXParameters params,
		OCSPParameters ocspParams) throws InvalidAlgorithmParameterException {

		// Explicit parameters always win; the properties are consulted only when ocspParams is
		// null.
		if (ocspParams != null) {
			return ocspParams;
		}

		OCSPResponderConfig responderConfig = buildResponderConfig(params);
		if (responderConfig == null) {
			return null;
		}

		// Exactly one of the two flags is true: the second when a responder URL is configured, the
		// third otherwise, so with only a subject name set they become false and true.
		boolean canUseNetwork = responderConfig.getOCSPResponderURL() != null;
		return new OCSPWithRespondersParameters(
			Arrays.asList(responderConfig),
			canUseNetwork,
			!canUseNetwork);
	}

	private static OCSPResponderConfig buildResponderConfig(PKIXParameters params)
		throws InvalidAlgorithmParameterException {

		if (isOcspEnabled() == false) {
			return null;
		}

		String url = getResponderUrl();
		String subjectName = getResponderSubjectName();
		String issuerName = getResponderIssuerName();

		BigInteger serialNumber;
		try {
			// A value that is not valid hex after separators are stripped raises
			// NumberFormatException, reported here with the property name.
			serialNumber = getResponderSerialNumber();
		} catch (NumberFormatException e) {
			throw new InvalidAlgorithmParameterException(
				"Invalid value for security property: " + OCSP_RESPONDER_SERIAL_PROPERTY);
		}

		X509CertSelector selector;
		try {
			// The subject name takes precedence, and issuer and serial count only as a pair when
			// no subject is set. For example, issuer plus serial selects by both, issuer alone is
			// rejected, and none of the three leaves the selector null so no responder certificate
			// is looked up.
			if (subjectName != null) {
				selector = new X509CertSelector();
				selector.setSubject(subjectName);
			} else if (issuerName != null && serialNumber != null) {
				selector = new X509CertSelector();
				selector.setIssuer(issuerName);
				selector.setSerialNumber(serialNumber);
			} else if (issuerName != null || serialNumber != null) {
				throw new InvalidAlgorithmParameterException(
					"Security properties: " + OCSP_RESPONDER_ISSUER_PROPERTY + " and " +
					OCSP_RESPONDER_SERIAL_PROPERTY + " should both be set.");
			} else {
				selector = null;
			}
		} catch (IOException e) {
			// The IOException comes from X509CertSelector failing to parse a distinguished name
			// string.
			throw new InvalidAlgorithmParameterException(
				"Invalid name read from OCSP security properties." + e.getMessage());
		}

		X509Certificate responderCert = null;
		if (selector != null) {
			try {
				responderCert = findResponderCert(params, selector);
			} catch (CertStoreException e) {
				throw new InvalidAlgorithmParameterException("Error accessing CertStore.");
			}
			// A selector that matches nothing is an error rather than a fallback to having no
			// responder certificate.
			if (responderCert == null) {
				throw new InvalidAlgorithmParameterException(
					"Could not find the OCSP responder certificate specified.");
			}
		}

		// url and responderCert may each be null here; with only ocsp.enable set, both are null.
		return new OCSPResponderConfig(url, responderCert);

	}

	static CRLDPParameters getCrlDpParameters() throws InvalidAlgorithmParameterException {

		if (isCrlDpEnabled() == false) {
			return null;
		}

		// Proxy settings come from system properties, not from Security properties.
		String host = System.getProperty("http.proxyHost");
		String portString = System.getProperty("http.proxyPort");
		URI proxyUri = null;

		// A proxy is used only when both host and port are set; otherwise proxyUri stays null.
		if (host != null && portString != null) {
			try {
				if (host.indexOf("//") == -1) {
					proxyUri =
						new URI(null, null, host, Integer.parseInt(portString), null, null, null);
				} else {
					proxyUri = new URI(host + ":" + portString);
				}
			} catch (URISyntaxException e) {
				throw new InvalidAlgorithmParameterException(e);
			} catch (NumberFormatException e) {
				throw new InvalidAlgorithmParameterException(e);
			}
		}

		return new CRLDPParameters(null, false, proxyUri);

	}

	private static String unquote(String str) {

		// Strings shorter than two characters, such as a lone quote, are returned unchanged.
		if (str.length() < 2) {
			return str;
		}
		// Removes exactly one pair of enclosing double quotes, so a quoted CN=Responder becomes
		// CN=Responder; quotes inside are kept.
		if (str.charAt(0) != '"' || str.charAt((str.length() - 1)) != '"') {
			return str;
		}
		return str.substring(1, (str.length() - 1));

	}

	private static X509Certificate findResponderCert(
		PKIXParameters params,
		X509CertSelector selector)
		throws InvalidAlgorithmParameterException, CertStoreException {

		// Trust anchors are searched before cert stores, in the set's iteration order. An anchor
		// that has only a name and key raises an exception when it is reached, even if a later
		// anchor or a store would match.
		for (Iterator<TrustAnchor> it = params.getTrustAnchors().iterator(); it.hasNext();) {
			TrustAnchor anchor = it.next();
			X509Certificate anchorCert = anchor.getTrustedCert();
			if (anchorCert == null) {
				throw new InvalidAlgorithmParameterException(
					"Responder certificate which is also " +
					"a TrustAnchor must be specified using a certificate.");
			}
			if (selector.match(anchorCert) == true) {
				return anchorCert;
			}
		}

		for (Iterator<CertStore> it = params.getCertStores().iterator(); it.hasNext();) {
			CertStore store = it.next();
			// Returns the first match from the first store that yields any, without looking at
			// further matches.
			for (Iterator<? extends Certificate> it2 = store.getCertificates(selector).iterator(); it2.hasNext();) {
				return (X509Certificate) it2.next();
			}
		}

		return null;

	}

	private static boolean isOcspEnabled() {
		// The comparison ignores case; an unset property reads as null and gives false.
		return "true".equalsIgnoreCase(Security.getProperty(OCSP_ENABLE_PROPERTY));
	}

	private static boolean isCrlDpEnabled() {

		// The IBM property is read only when the Sun one is absent, so a Sun value of false
		// disables CRLDP regardless of the IBM setting.
		String cdpProperty = System.getProperty(SUN_CRLDP_PROPERTY);

		if (cdpProperty == null) {
			cdpProperty = System.getProperty(IBM_CRLDP_PROPERTY);
		}
		return "true".equalsIgnoreCase(cdpProperty);

	}

	private static String getResponderUrl() {

		String url = Security.getProperty(OCSP_RESPONDER_URL_PROPERTY);
		// An empty value is treated the same as an unset one; the subject, issuer and serial
		// getters below follow the same rule.
		if (url != null && url.length() != 0) {
			return url;
		} else {
			return null;
		}

	}

	private static String getResponderSubjectName() {

		String subjectName = Security.getProperty(OCSP_RESPONDER_SUBJECT_PROPERTY);
		if (subjectName != null && subjectName.length() != 0) {
			return unquote(subjectName);
		} else {
			return null;
		}

	}

	private static String getResponderIssuerName() {

		String issuer = Security.getProperty(OCSP_RESPONDER_ISSUER_PROPERTY);
		if (issuer != null && issuer.length() != 0) {
			return unquote(issuer);
		} else {
			return null;
		}

	}

	private static BigInteger getResponderSerialNumber() {

		String serial = Security.getProperty(OCSP_RESPONDER_SERIAL_PROPERTY);
		if (serial != null && serial.length() != 0) {
			// Spaces and colons are stripped before parsing the value as hex
			Matcher matcher = separatorPattern.matcher(serial);
			// For example, "0a:1b 2c" becomes "0a1b2c" and parses to 662316; other characters,
			// such as a 0x prefix, make BigInteger throw NumberFormatException.
			return new BigInteger(matcher.replaceAll(""), 16);
		} else {
			return null;
		}

	}

}
