/*
 * Writes an authenticated enveloped-data structure as a stream. createContentStream returns a
 * stream for the plaintext, and closing it triggers finishEncoding, which writes the MAC and
 * trailing attributes. For ciphers other than AES/CCM/NoPadding the header and ContentEncryptor
 * are created at once. For CCM the plaintext first collects in a CcmBufferStream, and its close
 * runs flushBufferedContent, which opens the real encryptor with the buffer's tag length and
 * writes the buffered bytes through it. contentType and hasAuthAttributes are fixed by the first
 * createContentStream call and reused when the auth attributes are rebuilt.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLSelector;
import java.util.Collection;

import javax.crypto.SecretKey;

/**
 * Class for generation of an authenticated enveloped-data object
 */
public class AuthEnvelopedDataWriter extends Encoder {

	private final Attribute[] authAttributes;
	private final Collection<? extends CRL> crls;
	private final Collection<? extends Certificate> certificates;
	private final int keyLength;
	private final SecureRandom random;
	private final Attribute[] unauthAttributes;
	private final String algorithm;
	private final RecipientInfo[] recipients;

	private ContentEncryptor contentEncryptor;

	private ObjectIdentifier contentType;

	private boolean hasAuthAttributes;
	private byte[] mac;
	private boolean useCcm;
	private CcmBufferStream bufferingStream;
	/**
	 * -1 until flushBufferedContent copies the CCM buffer's tag length; this value is passed to
	 * ContentEncryptor.
	 */
	private int tagLength = -1;
	private ByteArrayOutputStream buffer;

	/**
	 * Create a new AuthEnvelopedDataWriter from the output stream and data object
	 * 
	 * @param out Output stream for the complete AuthEnvelopedData
	 * @param detachedOut If provided, then the output stream for the Content Info element
	 * @param envelope The authenticated envelope object
	 * @param fips_m The FIPS context state.
	 * @throws CMSException If no encryption algorithm is given
	 */
	public AuthEnvelopedDataWriter(OutputStream out, OutputStream detachedOut,
			EnvelopedParameters envelope, FipsContextState fips_m) throws CMSException {
		super(out, detachedOut, fips_m);
		useCcm = false;
		recipients = envelope.getRecipientInfos();
		algorithm = envelope.getAlgorithm();
		keyLength = envelope.getTagLength();
		// Empty arrays become null, so later code needs only a null check.
		authAttributes = nullIfEmpty(envelope.getAuthAttributes());
		unauthAttributes = nullIfEmpty(envelope.getUnauthAttributes());
		random = CmsUtils.selectRandom(envelope.getRandom(), fips_m);
		if (algorithm == null) {
			throw new CMSException("Unsupported Encrypt Algorithm: "
					+ algorithm);
		}
		if (algorithm.equalsIgnoreCase("AES/CCM/NoPadding")) {
			useCcm = true;
		}
		CertStore store = envelope.getCertStore();

		if (store != null) {
			try {
				// A null selector asks the CertStore for all of its certificates.
				certificates = store.getCertificates(null);
				crls = store.getCRLs(new X509CRLSelector());
			} catch (CertStoreException e) {
				throw new IllegalArgumentException(
						"Could not read certificate store: " + e.getMessage());
			}
		} else {
			certificates = null;
			crls = null;
		}

	}

	private Attribute[] nullIfEmpty(Attribute[] attributes) {

		Attribute[] localAttributes = null;
		if (attributes != null && attributes.length != 0) {
			localAttributes = attributes;
		}

		return localAttributes;
	}

	/*
	 * Builds an encoded attributes node from an array of Java Attributes
	 */
	private Asn1Node encodeAuthAttributes(Attribute[] attributes) {

		if (attributes == null) {
			return null;
		}

		Asn1Node[] attributeNodes = AuthAttributesCodec.encodeAttributes(attributes);

		return ASN1.build("AuthAttributes", attributeNodes);
	}

	/**
	 * The returned closer ends the whole encoding when the content stream that holds it is closed.
	 */
	private Closeable createFinalizer() {
		return new Closeable() {

			@Override
			public void close() throws IOException {
				finishEncoding();
			}

		};
	}

	/**
	 * The auth attributes are built and encoded first because ContentEncryptor takes them as
	 * authenticated data. The method then writes the indefinite-length outer SEQUENCE, the
	 * version, the optional [0] certificates, the recipient infos, the inner SEQUENCE header, the
	 * content type and the algorithm identifier, and leaves the content open.
	 */
	private OutputStream openContentStream(ObjectIdentifier dataType) throws CMSException {

		Asn1Node authAttributesNode = buildAuthAttributes();

		byte[] authData = null;

		if (authAttributesNode != null) {
			authData = ASN1.encode(authAttributesNode.withTag(17));
		}

		Closeable finalizer = null;

		// With detached output, the encryptor holds the finalizer; otherwise the Ber or Der
		// wrapper below holds it.
		if (detachedOutput != null) {
			finalizer = createFinalizer();
		}

		contentEncryptor = new ContentEncryptor(algorithm, keyLength, authData, tagLength,
				finalizer, random, fipsState);

		asn1Out.writeHeader(16, -1L);
		versionNumber().encode(asn1Out);
		Asn1Node certNode = RecipientInfoBuilder.buildCertificateSet(certificates, crls);
		if (certNode != null) {
			certNode.withTag(ASN1.makeTypeTag(0)).encode(asn1Out);
		}

		// The text before the first slash names the key algorithm for the recipients, for example
		// AES from AES/CCM/NoPadding.
		String identifier = algorithm.substring(0, algorithm.indexOf("/"));

		SecretKey cek = contentEncryptor.getSecretKey();
		Asn1Node recipientInfos = RecipientInfoBuilder.buildRecipientInfos(recipients, cek,
				identifier, keyLength, random, fipsState);
		recipientInfos.encode(asn1Out);
		asn1Out.writeHeader(16, -1L);
		dataType.encode(asn1Out);
		// macAlgorithmId reads the nonce and tag length from contentEncryptor, so it must run
		// after the encryptor exists.
		macAlgorithmId().encode(asn1Out);
		OutputStream content;

		if (detachedOutput != null) {
			content = detachedOutput;
		} else {

			// Data content is wrapped in a BER stream under [0]; any other content type is wrapped
			// in a DER stream.
			if (dataType.equals(CmsUtils.DATA_ID)) {
				content = new BerOutputStream(ASN1.makeTypeTag(0),
						4, asn1Out, createFinalizer());
			} else {
				content = new DerOutputStream(ASN1.makeTypeTag(0),
						4, asn1Out, createFinalizer());
			}

		}

		contentEncryptor.setOutputStream(content);
		return contentEncryptor;
	}

	private Closeable createFlusher() {
		return new Closeable() {

			@Override
			public void close() throws IOException {
				flushBufferedContent();
			}

		};
	}

	private Asn1Node macAlgorithmId() {

		return CipherParams.build(contentEncryptor.getAlgorithmName(), contentEncryptor.getNonce(),
				contentEncryptor.getTagLength());
	}

	private Asn1Integer versionNumber() {

		return new Asn1Integer(CmsVersion.V0.getValue());
	}

	/**
	 * The content type attribute always comes first; for example, two user attributes give an
	 * array of three nodes, and no user attributes give one.
	 */
	private Asn1Node buildAuthAttributes() {

		if (!hasAuthAttributes) {
			return null;
		}

		Asn1Node[] localAuthAttributesNodes;
		if (authAttributes != null) {
			localAuthAttributesNodes = new Asn1Node[authAttributes.length + 1];
		} else {
			localAuthAttributesNodes = new Asn1Node[1];
		}

		localAuthAttributesNodes[0] = AuthAttributesCodec.createAttribute(new ObjectIdentifier(
				"1.2.840.113549.1.9.3"), contentType);

		if (authAttributes != null) {
			Asn1Node[] nodes = AuthAttributesCodec.encodeAttributes(authAttributes);
			System.arraycopy(nodes, 0, localAuthAttributesNodes, 1, nodes.length);
		}

		return ASN1.build("AuthAttributes", localAuthAttributesNodes);

	}

	/**
	 * Writes, in order: the end of the inner encrypted-content SEQUENCE, the [1] auth attributes
	 * rebuilt exactly as openContentStream built them, the MAC as an octet string, the optional
	 * [2] unauthenticated attributes, and the end of the outer SEQUENCE.
	 */
	private void finishEncoding() throws IOException {

		mac = contentEncryptor.getMac();

		asn1Out.writeEndOfContents();

		// Now output the AuthAttributes
		Asn1Node authAttributesNode = buildAuthAttributes();

		if (authAttributesNode != null) {
			authAttributesNode.withTag(ASN1.makeTypeTag(1))
					.encode(asn1Out);
		}

		asn1Out.writePrimitive(4, mac, 0, mac.length);

		// finally output the UnAuth Attributes
		if (unauthAttributes != null) {

			Asn1Node unauthAttributesNode = encodeAuthAttributes(unauthAttributes)
					.withTag(ASN1.makeTypeTag(2));
			unauthAttributesNode.encode(asn1Out);
		}

		asn1Out.writeEndOfContents();
		output.close();
		if (detachedOutput != null) {
			detachedOutput.close();
		}
	}

	@Override
	protected OutputStream createContentStream(ObjectIdentifier dataType) throws CMSException {
		// A second call with the same content type returns the same encryptor; a different content
		// type is rejected.
		if (null != contentEncryptor) {
			if (dataType.equals(contentType)) {
				return contentEncryptor;
			} else {
				throw new CMSException("Content stream was already retrieved for contentType "
						+ contentType.toString());
			}
		}

		contentType = dataType;

		// Example: data content with no user attributes writes no [1] element; any other content
		// type always carries at least the content type attribute.
		if (!dataType.equals(CmsUtils.DATA_ID) || authAttributes != null) {
			hasAuthAttributes = true;
		}

		if (useCcm) {
			Closeable finalizer = createFlusher();
			bufferingStream = new CcmBufferStream(finalizer);
			return bufferingStream;
		}

		return openContentStream(dataType);
	}

	/**
	 * Closing out fires the finalizer, so finishEncoding runs before this method returns.
	 */
	protected void flushBufferedContent() throws IOException {
		tagLength = bufferingStream.getTagLength();
		buffer = bufferingStream.getBuffer();
		OutputStream out = null;

		try {
			out = openContentStream(contentType);
			buffer.writeTo(out);
			bufferingStream.close();
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException ex) {
					throw ex;
				}
			}
		}

	}

	@Override
	public ContentType getType() {
		return ContentType.AUTH_ENVELOPED_DATA;
	}
}
