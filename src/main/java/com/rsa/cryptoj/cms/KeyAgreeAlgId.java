/*
 * Decodes a key-agreement AlgorithmIdentifier into an algorithm name plus optional domain
 * parameters, and encodes key-agreement parameter fields. fromBer first decodes the algorithm
 * name, then parses the same bytes again with Asn1Builder to get the parameters. With no
 * parameters it returns an ID without them; otherwise DomainParamsCodec reads them according to
 * the name. X942DH parameters are read as X942DH, but the ID is named DH, and keyAgreeAlg keeps
 * the real family.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class KeyAgreeAlgId extends AbstractAlgorithm {
	private static final String X942DH_NAME = "X942DH";

	public static int findEndOffset(byte[] berEncoding, int startOffset)
			throws JSAFE_UnimplementedException {
		try {
			// Returns the offset just past the AlgorithmIdentifier at startOffset.
			return AlgorithmID.findNextOffset(berEncoding, startOffset,
				6);
		} catch (ASN_Exception ex) {
			throw new JSAFE_UnimplementedException(
				"Could not read BER data. ("
					+ ex.getMessage() + ")");
		}
	}

	public static KeyAgreeAlgId fromBer(byte[] berEncoding, int startOffset, CryptoModule cm)
			throws JSAFE_UnimplementedException {
		String keyAgreeName;
		try {
			keyAgreeName = AlgorithmID.berDecodeAlgID(
				berEncoding, startOffset,
				6, null);
		} catch (ASN_Exception ase) {
			throw new JSAFE_UnimplementedException(
				"Could not decode BER(" + ase.getMessage() + ")");
		}

		// The parameters come from a second parse beginning at the same startOffset, so both
		// parses must see the same element.
		final byte[] paramBytes = extractParams(berEncoding, startOffset);
		// Missing and NULL parameters both end here, giving null domain params and a null
		// keyAgreeAlg.
		if (paramBytes == null || paramBytes.length == 0) {
			return new KeyAgreeAlgId(keyAgreeName, keyAgreeName, null, null);
		}

		DomainParams params = null;
		String keyAgreeAlg = null;
		// EC goes through the plain reader; DH and X942DH go through the checked reader with
		// false.
		if (keyAgreeName.equals("ECDH")) {
			params = DomainParamsCodec.readDomainParams("EC",
				paramBytes, 0, cm);
			keyAgreeAlg = "EC";
		} else if (keyAgreeName.equals("DH")) {
			params = DomainParamsCodec.readDomainParamsChecked("DH",
				paramBytes, 0, cm, false);
			keyAgreeAlg = "DH";
		} else if (keyAgreeName.equals(X942DH_NAME)) {
			params = DomainParamsCodec.readDomainParamsChecked(
				X942DH_NAME, paramBytes, 0, cm, false);
			keyAgreeAlg = X942DH_NAME;
			// The ID reports DH, while keyAgreeAlg still holds X942DH so the parameter family is
			// not lost.
			keyAgreeName = "DH";
		} else {
			// Any other name with parameters is rejected, although the same name without
			// parameters is accepted above.
			throw new JSAFE_UnimplementedException(keyAgreeName
				+ " not implemented");
		}

		return new KeyAgreeAlgId(keyAgreeName, keyAgreeName, params, keyAgreeAlg);

	}

	public static byte[] encodeParams(String keyAgreeAlg, byte[][] fields)
			throws JSAFE_UnimplementedException {
		// Matching is by substring and EC is tested first: "ECDH" takes the EC branch, and
		// "X942DH", which holds no "EC", takes the DH branch.
		if (keyAgreeAlg.indexOf("EC") != -1) {
			if (fields == null || fields.length == 0) {
				throw new JSAFE_UnimplementedException(
					"EC parameters not set.");
			}
			return DomainParamsCodec.encodeEcParamsFromFields(fields);
		}
		if (keyAgreeAlg.indexOf("DH") != -1) {
			return DomainParamsCodec.encodeDhKeyParams(keyAgreeAlg, fields);
		}

		throw new JSAFE_UnimplementedException("Could not encode DER for "
			+ keyAgreeAlg);
	}

	// Returns the encoded parameters, or null when they are absent or NULL (tag 5).
	private static byte[] extractParams(byte[] berEncoding, int startOffset)
			throws JSAFE_UnimplementedException {
		try {
			// The cast requires the parameters field to decode as Asn1Constructed; any other node
			// class fails with ClassCastException, not Asn1Exception.
			final Asn1Constructed params = (Asn1Constructed) Asn1Builder
				.parse("AlgorithmIdentifier", berEncoding, startOffset)
				.getField("parameters");
			if (params == null || params.getType().getTag() == 5) {
				return null;
			}
			return params.copyBytes();
		} catch (Asn1Exception e) {
			throw new JSAFE_UnimplementedException(
				"Invalid KeyAgree parameter BER encoding.("
					+ e.getMessage() + ")");
		}
	}

	/**
	 * Null when the encoding carried no parameters.
	 */
	DomainParams domainParams;
	String keyAgreeAlg;

	/**
	 * Leaves keyAgreeAlg null.
	 */
	KeyAgreeAlgId(String fullName, String algName, DomainParams domainParams) {
		super(fullName, algName, null);
		this.domainParams = domainParams;
	}

	KeyAgreeAlgId(String fullName, String algName, DomainParams domainParams, String keyAgreeAlg) {
		super(fullName, algName, null);
		this.domainParams = domainParams;
		this.keyAgreeAlg = keyAgreeAlg;
	}

	@Override
	public byte[] getEncoded() {
		// Always null; this ID produces no DER encoding of its own.
		return null;
	}

	public DomainParams getDomainParams() {
		return domainParams;
	}

	public String getKeyAgreeAlg() {
		return keyAgreeAlg;
	}
}
