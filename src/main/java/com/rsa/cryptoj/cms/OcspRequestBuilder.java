package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPResponderConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * A class for building an OCSP request.
 */
public class OcspRequestBuilder {

	private static final String SIGNING_ERROR_MSG = "Error signing OCSP request.";
	/**
	 * Length of the nonce in bytes.
	 */
	private static final int NONCE_LENGTH = 16;
	private final OCSPResponderConfig config;
	private Asn1Node extensions;
	private final Asn1Node certId;
	private SecureRandom random;
	private byte[] nonce;
	private final FipsContextState context;
	private final List<DeviceType> deviceTypes;

	/**
	 * Constructor for OCSP request.
	 * 
	 * @param context
	 *            the crypto context to use in the request
	 * @param certificate
	 *            the certificate data for the request
	 * @param issuer
	 *            the issuer public key for the request
	 * @param config
	 *            the configuration data for signing the request
	 * @param extensionBytes
	 *            additional request extension data
	 */
	public OcspRequestBuilder(FipsContextState context, List<DeviceType> deviceTypes,
			X509Certificate certificate, PublicKey issuer,
			OCSPResponderConfig config, byte[] extensionBytes)
			throws InvalidAlgorithmParameterException {
		this(context, deviceTypes, certificate, issuer, config);
		if (extensionBytes != null) {
			Asn1Node extensions = Asn1Builder.decode(
					"Extensions", extensionBytes, 0);
			// Caller-supplied extensions replace the defaults entirely, so no nonce is generated
			// and getNonce stays null. Tag [2] is the explicit requestExtensions tag of
			// TBSRequest.
			this.extensions = extensions.getChildAt(Asn1Builder.contextTag(2));
		}
	}

	/**
	 * Constructor for an OCSP request.
	 * 
	 * @param context
	 *            the crypto context to use in the request
	 * @param certificate
	 *            the certificate data for the request
	 * @param issuer
	 *            the issuer public key for the request
	 * @param config
	 *            the configuration data for signing the request
	 */
	public OcspRequestBuilder(FipsContextState context, List<DeviceType> deviceTypes,
			X509Certificate certificate, PublicKey issuer,
			OCSPResponderConfig config)
			throws InvalidAlgorithmParameterException {

		this.context = context;
		this.deviceTypes = deviceTypes;
		this.config = config;

		// The CertID is computed once, with the configured digest, and reused by every request
		// built.
		this.certId = OcspRequests.createCertId(config.getDigestAlgorithm(),
				context, deviceTypes, certificate, issuer);
	}

	private Object[] signRequest(byte[] tbsRequest)
			throws CertPathValidatorException {
		Object[] signature = null;

		if (config.isSigningEnabled()) {

			byte[] signedBytes;
			Signature sig;
			try {

				sig = ServiceFactories.newSignature(config.getSigningAlgorithm(), context, deviceTypes);

				sig.initSign(config.getSigningKey(), this.random);
				sig.update(tbsRequest);

				signedBytes = sig.sign();

			} catch (NoSuchAlgorithmException e) {
				throw new CertPathValidatorException(SIGNING_ERROR_MSG, e);
			} catch (SignatureException e) {
				throw new CertPathValidatorException(SIGNING_ERROR_MSG, e);
			} catch (InvalidKeyException e) {
				throw new CertPathValidatorException(SIGNING_ERROR_MSG, e);
			}

			// Algorithm identifier with absent parameters, then the signature bytes, then all
			// extra certificates.
			signature = new Object[] {
					new Object[] {
							AlgorithmOids.forName(config.getSigningAlgorithm()).toObjectIdentifier(),
							null }, signedBytes, encodeCertificates() };
		}

		return signature;
	}

	private void generateNonce() {
		this.nonce = new byte[NONCE_LENGTH];
		/*
		 * Use the assigned random number generator if there is one; otherwise
		 * use the default random number generator for the context.
		 */
		if (this.random == null) {
			ModuleRandomUtil.getSecureRandomFor(context)
					.nextBytes(this.nonce);
		} else {
			this.random.nextBytes(this.nonce);
		}

	}

	/**
	 * @return - the TBSRequest of the OCSPRequest
	 */
	private Asn1Node buildTbsRequest() {
		Object[] requestorName = null;
		// Signing needs at least one extra certificate; its subject becomes the requestor name,
		// and an empty list makes get(0) throw.
		if (config.isSigningEnabled()) {
			requestorName = new Object[] { buildRequestorName() };
		}
		Object extensions = null;
		if (this.extensions == null) {
			extensions = buildDefaultExtensions();
		} else {
			extensions = this.extensions;
		}
		// A null version omits the field, so the default v1 applies.
		Object[] elements = new Object[] { null, // version
				requestorName, // requestorName
				buildRequestList(), // requestList
				extensions // requestExtensions
		};

		return Asn1Builder.build("TBSRequest", elements);
	}

	private Asn1Node buildRequestorName() {
		X509Certificate cert = config.getExtraCerts().get(0);
		Asn1Node name = Asn1Builder.decode(
				"Name", cert.getSubjectX500Principal().getEncoded(), 0);
		// Tag [4] is directoryName in GeneralName, the form requestorName takes.
		return name.getChildAt(Asn1Builder.contextTag(4));
	}

	private Object[] buildDefaultExtensions() {
		Object[] extensions;
		// The nonce is created on every build, so each call to buildRequest gets a fresh one and
		// getNonce returns the latest.
		if (config.isNonceInUse()) {
			generateNonce();
			extensions = new Object[] {
					OcspRequests.createNonceExtension(nonce),
					OcspRequests.createAcceptableResponsesExtension(), };
		} else {
			extensions = new Object[] { OcspRequests
					.createAcceptableResponsesExtension(), };
		}

		return extensions;
	}

	private Object[] buildRequestList() {
		// A single Request for the one CertID, without singleRequestExtensions.
		return new Object[] { new Object[] { certId, null } };
	}

	private List<Asn1Node> encodeCertificates()
			throws CertPathValidatorException {
		List<Asn1Node> result = new ArrayList<Asn1Node>();
		for (X509Certificate cert : config.getExtraCerts()) {
			try {
				result.add(Asn1Builder.decode("Certificate",
						cert.getEncoded(), 0));
			} catch (CertificateEncodingException e) {
				throw new CertPathValidatorException(
						"Could not construct OCSP request: "
								+ "error including extra certificates.");
			}
		}
		return result;

	}

	/**
	 * Build an OCSP Request.
	 * 
	 * @return the encoded OCSPRequest.
	 * @throws CertPathValidatorException
	 */
	byte[] buildRequest() throws CertPathValidatorException {
		// The request body must be built and encoded before signing, because the signature covers
		// exactly those bytes. Building it is also what creates the nonce.
		Asn1Node tbsRequest = buildTbsRequest();
		byte[] encodedTbsRequest = Asn1Builder.encode(tbsRequest);
		Object[] signature = signRequest(encodedTbsRequest);
		Object[] sequence = new Object[] { tbsRequest, signature, };

		return Asn1Builder.encode(Asn1Builder.build("OCSPRequest", sequence));
	}

	/**
	 * 
	 * @return the CertID.
	 */
	byte[] getCertIdBytes() {
		return Asn1Builder.toBytes(certId);
	}

	/* package */byte[] getNonce() {
		// Null until a request has been built with default extensions and the nonce enabled.
		return nonce;
	}
}
