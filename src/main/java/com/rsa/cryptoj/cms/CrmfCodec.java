/*
 * Converts CRMF certificate-request structures between the library's spec objects and ASN.1 node
 * trees, in both directions. Encoders read each optional field of a spec, build a node for each
 * one that is present with the context tag its position needs, and assemble the results into a
 * CertTemplate, Controls, EncryptedValue or registration-info sequence, passing null for absent
 * fields. Decoders read the same positions back. Controls are dispatched through a static map from
 * OID to a ControlDecoder, and each decoder fills one shared ControlsSpec. Any attribute whose OID
 * is not recognised is kept as its raw encoding, so it survives a decode and re-encode. Name/value
 * pairs are carried as one UTF8String in a format escaped with ? and %, and the FIPS context state
 * is only passed through to public-key extraction.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKey;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKeyLegacy;
import com.rsa.jsafe.cert.crmf.ArchiveFromParameters;
import com.rsa.jsafe.cert.crmf.ArchiveGeneratedPrivKey;
import com.rsa.jsafe.cert.crmf.ArchiveOptions;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec.PubMethod;
import com.rsa.jsafe.cert.crmf.ControlsSpec.SinglePubInfo;
import com.rsa.jsafe.cert.crmf.EncryptedValue;
import com.rsa.jsafe.cert.crmf.RegInfoSpec;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * A stateless utility with static members only. The pattern, the method table and the decoder map
 * are built once when the class loads and are only read after that.
 */
public class CrmfCodec {
	
	// Start of the year 2050; earlier dates are encoded as UTCTime.
	private static final Date utcCutoff = new Date(2524608000000L);

	/**
	 * One match is one pair. Group 1 is the key: a first character that is not a digit, then
	 * characters other than ? and %, or the escapes %3f and %25. A literal ? follows, then group
	 * 3, the value with the same alphabet, then a closing %. For example, "a?b%c?d%" gives two
	 * matches: a with b, and c with d.
	 */
	private static final Pattern utf8PairPattern = Pattern
			.compile("([^0-9]([^?%]|%3f|%25)*)\\?(([^?%]|%3f|%25)*)%");

	/**
	 * Pairs an OID with an already built value node. This is the element shape that both the
	 * controls sequence and the registration-info sequence are made of.
	 */
	private static Asn1Node2 encodeAttribute(AlgorithmOid oid, Asn1Node2 value) {
		return Asn1Util.build("AttributeTypeAndValue", new Object[]{oid.getOid(), value});
	}

	/**
	 * Selects the choice arm from the runtime subclass: [0] for either encrypted-key form, [1] for
	 * key-generation parameters and [2] for the archive flag. Any other subclass throws instead of
	 * producing an empty choice.
	 */
	private static Asn1Node2 encodeArchiveOptions(ArchiveOptions archiveOptions) throws CertRequestException {
		Asn1Node2 obj;
		if (archiveOptions instanceof ArchiveEncryptedKey) {
			// The EnvelopedData is first re-tagged implicit [0] and then wrapped in explicit [0].
			// On decode, the inner implicit tag 0 is what separates this form from the legacy
			// EncryptedValue form.
			Asn1Node2 envelopedData = Asn1Util.decode("EnvelopedData", ((ArchiveEncryptedKey) archiveOptions).getEncodedEnvelopedKey(), 0).implicitTag(Asn1Util.contextTag(0));
			obj = envelopedData.explicitTag(Asn1Util.contextTag(0));
		}
		else if (archiveOptions instanceof ArchiveEncryptedKeyLegacy) {
			// The legacy form gets only the outer explicit [0], so its inner node keeps
			// EncryptedValue's own tag.
			Asn1Node2 encryptedKeyNode = encodeEncryptedValue(((ArchiveEncryptedKeyLegacy) archiveOptions).getEncryptedValue());
			obj = encryptedKeyNode.explicitTag(Asn1Util.contextTag(0));
		}
		else if (archiveOptions instanceof ArchiveFromParameters) {
			byte[] params = ((ArchiveFromParameters) archiveOptions).getKeyGenParameters();
			Asn1Node2 paramsNode = new Asn1OctetString(params);
			// Key-generation parameters are stored as opaque octets under implicit [1], and the
			// decoder hands them back unchanged.
			obj = paramsNode.implicitTag(Asn1Util.contextTag(1));
		}
		else if(archiveOptions instanceof ArchiveGeneratedPrivKey) {
			boolean enabled = ((ArchiveGeneratedPrivKey)archiveOptions).isArchiveEnabled();
			Asn1Node2 enabledNode = new AsnBoolean(enabled);
			obj = enabledNode.implicitTag(Asn1Util.contextTag(2));
		} else {
			throw new CertRequestException("Invalid ArchiveOptions object.");
		}
		
		return Asn1Util.build("PKIArchiveOptions", obj);
	}

	/**
	 * Fills only issuer, validity, subject, public key and extensions. Version, serial number,
	 * signing algorithm and both unique IDs are always left out. Names and keys are re-decoded
	 * from their encodings so they can sit in the tree as nodes. The names take an explicit tag
	 * because a Name is a choice, and the public key takes an implicit tag.
	 */
	public static Asn1Node2 encodeCertTemplate(CertTemplateSpec template) {
		Asn1Node2 issuerNode = null;
		Asn1Node2 subjectNode = null;
		Asn1Node2 publicKeyNode = null;
		Asn1Node2 extensionsNode = null;
		if (template.getIssuer() != null) {
			issuerNode = Asn1Util.decode("RDNSequence", template.getIssuer().getEncoded(), 0).explicitTag(
					Asn1Util.contextTag(3));
		}
		if (template.getSubject() != null) {
			subjectNode = Asn1Util.decode("RDNSequence",
					template.getSubject().getEncoded(), 0).explicitTag(Asn1Util.contextTag(5));
		}
		if (template.getPublicKey() != null) {
			publicKeyNode = Asn1Util.decode("SubjectPublicKeyInfo", template
					.getPublicKey().getEncoded(), 0).implicitTag(Asn1Util.contextTag(6));
		}
		if (template.getExtensionSpec() != null) {
			extensionsNode = CertExtensionCodec.encodeExtensions(template
					.getExtensionSpec()).implicitTag(Asn1Util.contextTag(9));
		}
		Date notBefore = template.getNotBefore();
		Date notAfter = template.getNotAfter();
		Asn1Node2 validityNode = null;
		// Validity is emitted when either bound is set, and a missing bound is left out. With only
		// notAfter set, for example, the result is [4] holding just the notAfter time.
		if (notBefore != null || notAfter != null) {
			validityNode = Asn1Util.build("OptionalValidity",
					new Object[] {
							notBefore == null ? null : encodeTime(notBefore),
							notAfter == null ? null : encodeTime(notAfter) }).implicitTag(Asn1Util.contextTag(4));
		}
		return Asn1Util.build("CertTemplate", new Object[] { null, // version INTEGER OPTIONAL,
				null, // serialNumber [1] INTEGER OPTIONAL,
				null, // signingAlg [2] AlgorithmIdentifier OPTIONAL,
				issuerNode, // issuer [3] Name OPTIONAL,
				validityNode, // validity [4] OptionalValidity OPTIONAL,
				subjectNode, // subject [5] Name OPTIONAL,
				publicKeyNode, // publicKey [6] SubjectPublicKeyInfo OPTIONAL,
				null, // issuerUID [7] UniqueIdentifier OPTIONAL,
				null, // subjectUID [8] UniqueIdentifier OPTIONAL,
				extensionsNode, });
	}

	/**
	 * Emits the known controls in a fixed order: registration token, authenticator, publication
	 * info, archive options, old certificate ID and protocol encryption key. Raw extra controls
	 * come last. Each control is added only when its value is set, so an empty spec yields an
	 * empty sequence.
	 */
	public static Asn1Node2 encodeControls(ControlsSpec controls)
			throws CertRequestException {
		List<Object> controlNodes = new ArrayList<Object>();
		// registrationToken UTF8String
		if (controls.getRegistrationToken() != null) {
			Asn1Node2 node = Asn1Util.build(StringTypes.UTF8_STRING, controls.getRegistrationToken());
			controlNodes.add(encodeAttribute(AlgorithmOid.REGISTRATION_TOKEN, node));
		}
		// authenticator UTF8String
		if (controls.getAuthenticator() != null) {
			Asn1Node2 node = Asn1Util.build(StringTypes.UTF8_STRING, controls.getAuthenticator());
			controlNodes.add(encodeAttribute(AlgorithmOid.AUTHENTICATOR, node));
		}
		// pubInfo PKIPublicationInfo
		if (controls.isPublicationInformationSpecified()) {
			Object[] subNodes = null;
			List<SinglePubInfo> spis = controls.getPublicationInfos();
			if (spis != null) {
				subNodes = new Object[spis.size()];
				for (int i = 0; i < spis.size(); ++i) {
					SinglePubInfo spi = spis.get(i);
					GeneralName name = spi.getPubLocation();
					Asn1Node2 nameNode = null;
					if (name != null) {
						nameNode = Asn1Util.decode("GeneralName", name.getEncoded(), 0);
					}
					// The method's numeric id becomes the INTEGER. The location is optional and is
					// left out when null.
					subNodes[i] = new Object[] {
							spi.getPubMethod().id(), // pubMethod INTEGER, -- 0=dontCare, 1=x500, 2=web, 3=ldap
							nameNode // pubLocation GeneralName OPTIONAL
					};
				}
			}
			// When publication info is flagged but the list is null, subNodes stays null and the
			// pubInfos sequence is omitted, leaving only the action.
			Asn1Node2 node = Asn1Util.build("PKIPublicationInfo", new Object[] {
					controls.getPublicationInformationAction() ? 1 : 0, // action INTEGER, { dontPublish (0), pleasePublish (1) }
					subNodes, // pubInfos SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL
			});
			controlNodes.add(encodeAttribute(AlgorithmOid.PUBLICATION_INFO, node));
		}
		// archiveOptions PKIArchiveOptions -- contains private key info
		ArchiveOptions archive = controls.getArchiveOptions();
		if (archive != null) {
			Asn1Node2 node = encodeArchiveOptions(archive);
			controlNodes.add(encodeAttribute(AlgorithmOid.ARCHIVE_OPTIONS, node));
		}
		// oldCertID CertId
		if (controls.getOldCertIDSerialNumber() != null) {
			// Presence is keyed on the serial number alone, so the issuer must also be set
			// whenever the serial number is, because getEncoded is called on it without a check.
			Asn1Node2 node = Asn1Util.build("CertId", new Object[] {
					Asn1Util.decode("GeneralName", controls.getOldCertIDIssuer().getEncoded(), 0),
					controls.getOldCertIDSerialNumber() });
			controlNodes.add(encodeAttribute(AlgorithmOid.OLD_CERT_ID, node));
		}
		// protocolEncrKey SubjectPublicKeyInfo
		PublicKey publicKey = controls.getProtocolEncryptionKey();
		if (publicKey != null) {
			Asn1Node2 node = Asn1Util.decode("SubjectPublicKeyInfo", publicKey.getEncoded(),
					0);
			controlNodes.add(encodeAttribute(AlgorithmOid.PROTOCOL_ENCRYPTION_KEY, node));
		}
		// Append other controls
		List<byte[]> otherControls = controls.getOtherControls();
		if (otherControls != null) {
			// Each extra control is already a full AttributeTypeAndValue encoding. It is parsed
			// back to a node only so it can be appended after the known controls.
			for (byte[] otherControl : otherControls)
				controlNodes.add(Asn1Util.decode("AttributeTypeAndValue", otherControl, 0));
		}
		return Asn1Util.build("Controls", controlNodes);
	}

	/**
	 * Each algorithm identifier is built only when its OID is set. It then takes implicit [0], [1]
	 * or [3] for intended, symmetric and key algorithm. The symmetric key, hint and encrypted
	 * value are passed as bytes for the builder to place in their slots.
	 */
	public static Asn1Node2 encodeEncryptedValue(EncryptedValue encryptedValue) {
		Asn1Node2 intendedAlgNode = null;
		Asn1Node2 symmAlgNode = null;
		Asn1Node2 keyAlgNode = null;

		if (encryptedValue.getIntendedAlgObjectID() != null) {
			intendedAlgNode = encodeAlgorithmIdentifier(encryptedValue
					.getIntendedAlgObjectID().toString(), encryptedValue
					.getIntendedAlgParams());
			intendedAlgNode = intendedAlgNode.implicitTag(Asn1Util.contextTag(0));
		}

		if (encryptedValue.getSymmetricAlgObjectID() != null) {
			symmAlgNode = encodeAlgorithmIdentifier(encryptedValue.getSymmetricAlgObjectID().toString(),
					encryptedValue.getSymmetricAlgParams());
			symmAlgNode = symmAlgNode.implicitTag(Asn1Util.contextTag(1));
		}

		if (encryptedValue.getKeyAlgObjectID() != null) {
			keyAlgNode = encodeAlgorithmIdentifier(encryptedValue.getKeyAlgObjectID().toString(),
					encryptedValue.getKeyAlgParams());
			keyAlgNode = keyAlgNode.implicitTag(Asn1Util.contextTag(3));
		}

		return Asn1Util.build("EncryptedValue", new Object[] {
				intendedAlgNode, // intendedAlg [0] AlgorithmIdentifier OPTIONAL
				symmAlgNode, // symmAlg [1] AlgorithmIdentifier OPTIONAL
				encryptedValue.getEncryptedSymmKey(), // encSymmKey [2] BIT STRING OPTIONAL
				keyAlgNode, // keyAlg [3] AlgorithmIdentifier OPTIONAL
				encryptedValue.getValueHint(), // valueHint [4] OCTET STRING OPTIONAL
				encryptedValue.getEncryptedValue(), // encValue BIT STRING
		});
	}

	/**
	 * Writes the name/value pairs first, then the embedded certificate request, then any raw extra
	 * attributes. Each part is written only when present.
	 */
	public static Asn1Node2 encodeRegInfo(RegInfoSpec regInfo) throws CertRequestException {
		List<Object> regInfoNodes = new ArrayList<Object>();
		// utf8Pairs
		Map<String, String> utf8StringControl = regInfo.getNameValuePairs();
		if (utf8StringControl != null) {
			String encodedPairs = encodeUtf8Pairs(utf8StringControl);
			Asn1Node2 node = Asn1Util.build(StringTypes.UTF8_STRING, encodedPairs);
			regInfoNodes.add(encodeAttribute(AlgorithmOid.UTF8_PAIRS, node));
		}
		// certReq
		if (regInfo.getCertRequestID() != null) {
			ControlsSpec certRequestControl = regInfo.getCertRequestControls();
			// Present when a request ID is set. The template is passed to encodeCertTemplate,
			// which dereferences it, so a template must accompany the ID. The controls are
			// optional and are omitted when null.
			Asn1Node2 node = Asn1Util.build("CertRequest", new Object[] {
					regInfo.getCertRequestID(),
					encodeCertTemplate(regInfo.getCertRequestTemplate()),
					certRequestControl == null ? null : encodeControls(certRequestControl)
			});
			regInfoNodes.add(encodeAttribute(AlgorithmOid.CERT_REQUEST, node));
		}
		// Append other registration info attributes
		List<byte[]> otherRegInfos = regInfo.getOtherRegInfos();
		if (otherRegInfos != null) {
			for (byte[] otherRegInfo : otherRegInfos)
				regInfoNodes.add(Asn1Util.decode("AttributeTypeAndValue", otherRegInfo, 0));
		}
		// Reuses the Controls type to build the sequence, because registration info has the same
		// shape: a sequence of attribute type and value pairs.
		return Asn1Util.build("Controls", regInfoNodes);
	}

	/**
	 * Parameters are parsed as ANY so that already-encoded bytes are embedded unchanged. Null
	 * parameters leave the optional field out altogether.
	 */
	private static Asn1Node2 encodeAlgorithmIdentifier(
			String algid,
			byte[] params) {

		Asn1Node2 paramsNode = null;
		if (params != null) {
			paramsNode = Asn1Util.decode(AnyType.ANY, params, 0);
		}

		return Asn1Util.build("AlgorithmIdentifier", new Object[] { algid, // algorithm
																// OBJECT
																// IDENTIFIER,
				paramsNode, // parameters ANY DEFINED BY algorithm OPTIONAL
		});
	}

	private static Asn1Node2 encodeTime(Date time) {
		// Dates strictly before the cutoff become UTCTime. A date equal to or after the cutoff
		// becomes GeneralizedTime.
		return Asn1Util.build(time.before(utcCutoff) ? UtcTimeType.UTC_TIME
				: GeneralizedTimeType.GENERALIZED_TIME, time);
	}

	/**
	 * Reads back the same five template positions that encodeCertTemplate writes: 3, 4, 5, 6 and
	 * 9. Any version, serial number, signing algorithm or unique ID in the input is ignored, and
	 * each absent field leaves its template setting untouched.
	 */
	public static CertTemplateSpec decodeCertTemplate(Asn1Node2 templateNode,
			FipsContextState fipsContextState) throws CertRequestException {
		CertTemplateSpec certTemplate = new CertTemplateSpec();
		Asn1Node2 issuerField = templateNode.getElement(3);
		if (issuerField != null) {
			ObjectTypeSequence issuerSequence = (ObjectTypeSequence) issuerField;
			// The explicit [3] wrapper holds the name's components. These are re-decoded as an
			// RDNSequence and re-encoded, giving the DER that X500Principal's byte constructor
			// expects.
			Asn1Node2 seq = Asn1Util.decode("RDNSequence", issuerSequence.getComponents());
			X500Principal issuer = new X500Principal(Asn1Util.encode(seq));
			certTemplate.setIssuer(issuer);
		}
		Asn1Node2 validityField = templateNode.getElement(4);
		if (validityField != null) {
			TimeValue notBefore = (TimeValue) validityField.getElement(0);
			TimeValue notAfter = (TimeValue) validityField.getElement(1);
			certTemplate.setValidity(
					notBefore == null ? null : notBefore.getDate(),
					notAfter == null ? null : notAfter.getDate());
		}
		Asn1Node2 subjectField = templateNode.getElement(5);
		if (subjectField != null) {
			ObjectTypeSequence subjectSequence = (ObjectTypeSequence) subjectField;
			Asn1Node2 seq = Asn1Util.decode("RDNSequence", subjectSequence.getComponents());
			X500Principal subject = new X500Principal(Asn1Util.encode(seq));
			certTemplate.setSubject(subject, false);
		}
		Asn1Node2 publicKeyField = templateNode.getElement(6);
		if (publicKeyField != null) {
			AbstractAsn1Type pkiInfoType = TypeRegistry.INSTANCE
					.getType("SubjectPublicKeyInfo");
			// The key arrives under implicit [6]. Its content is therefore decoded against that
			// context tag, and the node is then re-tagged with the universal SubjectPublicKeyInfo
			// tag so the extractor sees the ordinary structure.
			Asn1Node2 pkiInfoNode = Asn1Util.decode(pkiInfoType.decodeContent(Asn1Util.contextTag(6)),
					((Asn1Constructed) publicKeyField).toByteBuffer());
			pkiInfoNode = pkiInfoNode.implicitTag(pkiInfoType.getUniversalTag());
			try {
				EcParameterExtractor ext = new EcParameterExtractor(
						pkiInfoNode, fipsContextState,
						ProviderServices.allServices);
				java.security.PublicKey key = ext.extractPublicKey();
				certTemplate.setPublicKey(key);
			} catch (GeneralSecurityException e) {
				throw new CertRequestException(
						"Request contains unrecognized public key.", e);
			}
		}
		Asn1Node2 extensionsNode = templateNode.getElement(9);
		if (extensionsNode != null) {
			// The implicit [9] node is wrapped as encoded extensions and converted back into an
			// extension request spec.
			EncodedExtensions encodedExtensions = new EncodedExtensions(extensionsNode, 0);
			certTemplate.setExtensions(CertExtensionCodec.decodeExtensionRequest(encodedExtensions));
		}
		return certTemplate;
	}

	/**
	 * Element 5, the encrypted value, is mandatory and is cast without a null check. Elements 0 to
	 * 4 are optional and are applied only when present.
	 */
	public static EncryptedValue decodeEncryptedValue(Asn1Node2 encValNode) {
		EncryptedValue encryptedValue = new EncryptedValue();

		Asn1Node2 intended = encValNode.getElement(0);
		Asn1Node2 symmAlgNode = encValNode.getElement(1);
		Asn1Node2 encKeyNode = encValNode.getElement(2);
		Asn1Node2 keyAlg = encValNode.getElement(3);
		Asn1Node2 valueHint = encValNode.getElement(4);
		byte[] encValueBytes = ((Asn1BitString) encValNode.getElement(5)).getOctets();
		encryptedValue.setEncryptedValue(encValueBytes);

		if (intended != null) {
			ObjectIdentifier oid = (ObjectIdentifier) intended.getElement(0);
			Asn1Constructed internalNode = (Asn1Constructed) intended
					.getElement(1);

			// Algorithm parameters are copied out as raw bytes. This mirrors
			// encodeAlgorithmIdentifier, which parses them back as ANY, so parameters round-trip
			// unchanged.
			encryptedValue.setIntendedAlg(new ObjectID(oid.getValue()),
					internalNode == null ? null : internalNode.copyBytes());
		}
		if (symmAlgNode != null) {
			ObjectIdentifier oid = (ObjectIdentifier) symmAlgNode.getElement(0);
			Asn1Constructed internalNode = (Asn1Constructed) symmAlgNode
					.getElement(1);

			encryptedValue.setSymmetricAlg(new ObjectID(oid.getValue()),
					internalNode == null ? null : internalNode.copyBytes());
		}
		if (encKeyNode != null) {
			encryptedValue.setEncryptedSymmetricKey(((Asn1BitString) encKeyNode).getOctets());
		}
		if (keyAlg != null) {
			ObjectIdentifier oid = (ObjectIdentifier) keyAlg.getElement(0);
			Asn1Constructed internalNode = (Asn1Constructed) keyAlg
					.getElement(1);

			encryptedValue.setKeyAlg(new ObjectID(oid.getValue()),
					internalNode == null ? null : internalNode.copyBytes());
		}
		if (valueHint != null) {
			encryptedValue.setValueHint(((Asn1OctetString) valueHint).getOctets());
		}

		return encryptedValue;
	}

	/**
	 * Writes each entry as escaped key, ?, escaped value, then %, in the map's iteration order.
	 * For example, {a=b, c=d} gives "a?b%c?d%", and an empty map gives an empty string.
	 */
	private static String encodeUtf8Pairs(Map<String, String> pairs) {
		StringBuffer pairString = new StringBuffer();
		for (Map.Entry<String, String> entry : pairs.entrySet()) {
			pairString.append(escapeUtf8Pair(entry.getKey()));
			pairString.append("?");
			pairString.append(escapeUtf8Pair(entry.getValue()));
			pairString.append("%");
		}
		return pairString.toString();
	}

	private static String escapeUtf8Pair(String string) {
		// % must be escaped before ?. Otherwise the % in a freshly written %3f would be escaped
		// again into %253f.
		string = string.replaceAll("\\%", "\\%25");
		string = string.replaceAll("\\?", "\\%3f");
		return string;
	}

	private static String unescapeUtf8Pair(String string) {
		// %3f is restored before %25. For example, the key "%3f" escapes to "%253f", has no %3f to
		// restore, and then turns back into "%3f" when %25 is replaced.
		string = string.replaceAll("%3f", "?");
		string = string.replaceAll("%25", "%");
		return string;
	}

	/**
	 * lookingAt anchors each match at the start of the current region, and the region then moves
	 * past that match. Parsing stops at the first pair that does not fit, and the input is
	 * accepted only if the matches end exactly at its length. An empty string leaves lastMatch at
	 * -1 and throws, and so does a key beginning with a digit. A duplicate key keeps its first
	 * position but takes the later value.
	 */
	public static Map<String, String> decodeUtf8Pairs(String pairString)
			throws CertRequestException {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		int lastMatch = -1;
		Matcher m = utf8PairPattern.matcher(pairString);
		while (m.lookingAt()) {
			pairs.put(unescapeUtf8Pair(m.group(1)), unescapeUtf8Pair(m
					.group(3)));
			lastMatch = m.end();
			m.region(lastMatch, pairString.length());
		}
		if (lastMatch != pairString.length())
			throw new CertRequestException(
					"RegInfo utf8pairs attribute contained invalidly formatted data.");
		return pairs;
	}

	/**
	 * Walks each attribute in order. Name/value pairs and an embedded certificate request are
	 * decoded into the spec, and any other attribute is kept whole as its encoding. A repeated
	 * attribute is set again with the later value.
	 */
	public static RegInfoSpec decodeRegInfo(Asn1Node2 seq,
			FipsContextState fipsContextState) throws CertRequestException {
		RegInfoSpec regInfo = new RegInfoSpec();
		Asn1Node2 regInfoNameOID;
		Asn1Constructed regInfoValue;
		for (int i = 0; i < seq.size(); ++i) {
			Asn1Node2 regInfoNode = seq.getElement(i);
			regInfoNameOID = regInfoNode.getElement(0);
			regInfoValue = (Asn1Constructed) regInfoNode.getElement(1);
			if (regInfoNameOID.equals(AlgorithmOid.UTF8_PAIRS.getOid())) {
				// The value node is re-read as a UTF8String from its bytes, and its string form is
				// then parsed as escaped pairs.
				Asn1Node2 nodeValue = Asn1Util.decode(StringTypes.UTF8_STRING,
						regInfoValue.toByteBuffer());
				Map<String, String> utf8Pairs = decodeUtf8Pairs(nodeValue
						.toString());
				regInfo.setNameValuePairs(utf8Pairs);
			} else if (regInfoNameOID.equals(AlgorithmOid.CERT_REQUEST.getOid())) {
				// The embedded request is parsed from a copy of the value bytes. Its template is
				// decoded with the same rules as a top-level template, and the optional controls
				// are decoded only when present.
				Asn1Node2 requestSequence = Asn1Util.decode("CertRequest", regInfoValue
						.copyBytes(), 0);
				BigInteger certReqID = ((Asn1Integer) requestSequence.getElement(0)).toBigInteger();
				CertTemplateSpec template = decodeCertTemplate(requestSequence
						.getElement(1), fipsContextState);
				Asn1Node2 controlsNode = requestSequence.getElement(2);
				ControlsSpec controls = null;
				if (controlsNode != null) {
					controls = decodeControls(controlsNode, fipsContextState);
				}
				regInfo.setCertRequest(certReqID, template, controls);
			} else {
				// Unrecognised attributes keep their full encoding, OID included, so encodeRegInfo
				// can append them unchanged.
				regInfo.addOtherRegInfo(Asn1Util.toByteArray(regInfoNode));
			}
		}
		return regInfo;
	}
	
	/**
	 * Indexed by the wire INTEGER: 0 to 3 map to don't care, X.500, web and LDAP, matching the ids
	 * written by encodeControls.
	 */
	private static final PubMethod[] pubMethods = new PubMethod[]{ 
		PubMethod.DONT_CARE, PubMethod.X500, PubMethod.WEB, PubMethod.LDAP };

	/**
	 * One handler per known control OID. It receives the control's value node and writes its
	 * result into the ControlsSpec shared across the whole controls sequence.
	 */
	interface ControlDecoder {
		void decode(Asn1Constructed val, ControlsSpec controls,
				FipsContextState fipsContextState) throws CertRequestException;
	}

	/**
	 * Built once at class load and then only read by decodeControls, which uses the control's OID
	 * node from the wire as the key.
	 */
	private static final Map<ObjectIdentifier, ControlDecoder> controlDecoders = createControlDecoders();

	private static Map<ObjectIdentifier, ControlDecoder> createControlDecoders() {
		Map<ObjectIdentifier, ControlDecoder> controlDecoders = new HashMap<ObjectIdentifier, ControlDecoder>();
		controlDecoders.put(AlgorithmOid.REGISTRATION_TOKEN.getOid(), new ControlDecoder() {
			@Override
			public void decode(Asn1Constructed val, ControlsSpec controls,
					FipsContextState fipsContextState)
					throws CertRequestException {
				try {
					// An ASN.1 failure becomes a request error that names the control. The
					// authenticator handler below follows the same pattern.
					Asn1Node2 utf8Node = Asn1Util.decode(StringTypes.UTF8_STRING, val.getBytes());
					controls.setRegistrationToken(utf8Node.toString());
				} catch (Asn1Exception e) {
					throw new CertRequestException(
							"Could not decode CRMF Registration Token Control");
				}
			}
		});
		controlDecoders.put(AlgorithmOid.AUTHENTICATOR.getOid(), new ControlDecoder() {
			@Override
			public void decode(Asn1Constructed val, ControlsSpec controls,
					FipsContextState fipsContextState)
					throws CertRequestException {
				try {
					Asn1Node2 utf8Node = Asn1Util.decode(StringTypes.UTF8_STRING, val.getBytes());
					controls.setAuthenticator(utf8Node.toString());
				} catch (Asn1Exception e) {
					throw new CertRequestException(
							"Could not decode CRMF Authenticator Control");
				}
			}
		});

		controlDecoders.put(AlgorithmOid.PUBLICATION_INFO.getOid(), new ControlDecoder() {
			@Override
			public void decode(Asn1Constructed val, ControlsSpec controls, FipsContextState fipsContextState)
					throws CertRequestException {
				try {
					Asn1Node2 pubInfoNode = Asn1Util.decode("PKIPublicationInfo", val.getBytes());
					Asn1Integer actionNode = (Asn1Integer) pubInfoNode.getElement(0);
					// Action 0 clears publication and ignores any locations. Action 1 collects the
					// optional locations, and every other value is rejected.
					int action = actionNode.toInt();
					List<SinglePubInfo> spis = null;
					if (action == 0) {
						controls.setPublicationInformation(false, null);
					}
					else if (actionNode.toInt() == 1){
						Asn1Node2 pubInfosNode = pubInfoNode.getElement(1);
						if (pubInfosNode != null) {
							spis = new ArrayList<SinglePubInfo>();
							for (int j = 0; j < pubInfosNode.size(); ++j) {
								Asn1Node2 singlePubInfoNode = pubInfosNode.getElement(j);
								Asn1Integer pubMethodNode = (Asn1Integer) singlePubInfoNode.getElement(0);
								Asn1Node2 pubLocationNode = singlePubInfoNode.getElement(1);
								int pubMethodInt = pubMethodNode.toInt();
								// Rejects a method number outside the enum's range before it is
								// used as an index into pubMethods.
								if (pubMethodInt < 0 || pubMethodInt >= PubMethod.values().length)
									throw new CertRequestException("Invalid CRMF Publication Information Control encoding.");
								if (pubLocationNode == null)
									spis.add(new SinglePubInfo(pubMethods[pubMethodInt]));
								else
									spis.add(new SinglePubInfo(pubMethods[pubMethodInt], 
											new GeneralName(Asn1Util.toByteArray(pubLocationNode))));
							}
						}
						// With action 1 and no pubInfos, the list stays null, which matches what
						// encodeControls writes for a null list.
						controls.setPublicationInformation(true, spis);
					}
					else {
						throw new CertRequestException("Invalid CRMF Publication Information Control encoding.");
					}
				} catch (Asn1Exception e) {
					throw new CertRequestException(
							"Could not decode CRMF Publication Information Control");
				}
			}
		});

		controlDecoders.put(AlgorithmOid.ARCHIVE_OPTIONS.getOid(), new ControlDecoder() {
			@Override
			public void decode(Asn1Constructed val, ControlsSpec controls,
					FipsContextState fipsContextState)
					throws CertRequestException {
				try {
					ByteBuffer bb = val.toByteBuffer();
					Asn1Node2 archiveOptionsNode = Asn1Util.decode(
							"PKIArchiveOptions", bb);
					// The tag number of the decoded choice selects the archive form: 0 for an
					// encrypted key, 1 for parameters and anything else for the flag.
					int tag = Asn1Util.tagNumber(archiveOptionsNode.getType().getTag());
					if (tag == 0) {
						// Allocate the buffer that will move the 0 out of the tagged IMPLICIT and is guaranteed to be
						// large enough to hold both the tag and the value.
						ArchiveOptions archiveOption;
						// An inner implicit tag of 0 marks the EnvelopedData form written by
						// encodeArchiveOptions. Otherwise the node is read as a legacy
						// EncryptedValue.
						if (Asn1Util.tagNumber(archiveOptionsNode.getType().getImplicitTag()) == 0) {
							// The only choice we could have for encryptedValue here is as the EnvelopedData.
							// Decode as an ArchiveEncryptedKey.
							((Buffer) bb).rewind();
							Asn1Util.skipHeader(bb);	// Skip the outer tag and length.
							// Sized to what follows the outer header: the inner header plus its
							// content. A SEQUENCE header with the same length takes the same
							// number of bytes as the single-byte [0] header, so rewriting it fills
							// the buffer exactly.
							ByteBuffer replacement = ByteBuffer.allocate(bb.remaining());
							Asn1Util.skipHeader(bb);
							// Replace the implicit [0] tag with a SEQUENCE header.
							Asn1Util.writeHeader(true, 16, bb.remaining(), replacement);
							replacement.put(bb);
							((Buffer) replacement).rewind();
							// After the rewind, remaining covers the whole buffer, so ekBytes
							// holds the complete re-tagged EnvelopedData encoding.
							byte[] ekBytes = new byte[replacement.remaining()];
							replacement.get(ekBytes);
							archiveOption = new ArchiveEncryptedKey(ekBytes);
						}
						else {
							// Decode as an ArchiveEncryptedKeyLegacy
							EncryptedValue encValue = decodeEncryptedValue(archiveOptionsNode);
							archiveOption = new ArchiveEncryptedKeyLegacy(encValue);
						}
						controls.setArchiveOptions(archiveOption);
					} else {
						// Tag 1 carries the key-generation parameter octets. Any other tag is read
						// as the boolean archive flag.
						controls.setArchiveOptions(tag == 1 ?
								new ArchiveFromParameters(((Asn1OctetString) archiveOptionsNode).getOctets()) :
								new ArchiveGeneratedPrivKey(
										((AsnBoolean) archiveOptionsNode).booleanValue()));
					}
				} catch (Asn1Exception e) {
					throw new CertRequestException(
							"Could not decode CRMF Archive Control.");
				}
			}
		});

		controlDecoders.put(AlgorithmOid.OLD_CERT_ID.getOid(), new ControlDecoder() {
			@Override
			public void decode(Asn1Constructed val, ControlsSpec controls,
					FipsContextState fipsContextState)
					throws CertRequestException {
				try {
					Asn1Node2 certIDNode = Asn1Util.decode("CertId", val
							.toByteBuffer());
					Asn1Node2 issuerNode = certIDNode.getElement(0);
					Asn1Node2 serialNumberNode = certIDNode.getElement(1);
					// The issuer is kept as its raw GeneralName encoding, and the serial number is
					// converted to a BigInteger.
					GeneralName issuer = new GeneralName(
							Asn1Util.toByteArray(issuerNode));
					BigInteger serialNumber = ((Asn1Integer) serialNumberNode).toBigInteger();
					controls.setOldCertID(issuer, serialNumber);
				} catch (Asn1Exception e) {
					throw new CertRequestException(
							"Could not decode CRMF OldCert ID Control");
				}
			}
		});

		controlDecoders.put(AlgorithmOid.PROTOCOL_ENCRYPTION_KEY.getOid(), new ControlDecoder() {
			@Override
			public void decode(Asn1Constructed val, ControlsSpec controls,
					FipsContextState fipsContextState)
					throws CertRequestException {
				try {
					Asn1Node2 encKeyNode = Asn1Util.decode(
							"SubjectPublicKeyInfo", val.toByteBuffer());
					// Extraction uses the FIPS context and all provider services. ASN.1 failures
					// and key-construction failures are reported as separate request errors.
					EcParameterExtractor ext = new EcParameterExtractor(
							encKeyNode, fipsContextState,
							ProviderServices.allServices);
					java.security.PublicKey key = ext.extractPublicKey();
					controls.setProtocolEncryptionKey(key);
				} catch (Asn1Exception e) {
					throw new CertRequestException(
							"Could not decode CRMF Protocol Encryption Key Control");
				} catch (GeneralSecurityException e) {
					throw new CertRequestException(
							"Could not construct Protocol Encryption Key Control",
							e);
				}
			}
		});
		return controlDecoders;
	}

	/**
	 * Processes controls in wire order. Each one either goes to its registered decoder, which
	 * updates the shared spec, or is kept raw. A later occurrence of the same known control
	 * overwrites an earlier one.
	 */
	public static ControlsSpec decodeControls(Asn1Node2 controlsSequence,
			FipsContextState fipsContextState) throws CertRequestException {
		ControlsSpec controls = new ControlsSpec();
		for (int i = 0; i < controlsSequence.size(); ++i) {
			Asn1Node2 controlNode = controlsSequence.getElement(i);
			Asn1Node2 controlNameOID = controlNode.getElement(0);
			ControlDecoder controlDecoder = controlDecoders.get(controlNameOID);
			if (controlDecoder == null) {
				// An OID with no decoder keeps the control's full encoding, so encodeControls can
				// append it unchanged after the known controls.
				controls.addControl(Asn1Util.toByteArray(controlNode));
			} else {
				Asn1Constructed controlValue = (Asn1Constructed) controlNode
						.getElement(1);
				controlDecoder.decode(controlValue, controls, fipsContextState);
			}

		}
		return controls;
	}
}
