/*
 * Decodes a streamed authenticated enveloped-data structure. The constructor walks the header
 * through recipient infos, content type and cipher algorithm. It then either buffers the encrypted
 * content and reads the trailing attributes and MAC at once, or, for a GCM cipher with detached
 * content, leaves that to getContentInputStream. A recipient's secret key must be decrypted into
 * the shared state before getContentInputStream, and the returned stream must be read and closed
 * before verify asks ContentDecryptor to check the MAC.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.AuthEnvelopedDataDecoder;
import com.rsa.jsafe.cms.CMSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decoder for an authenticated enveloped-data object
 */

public final class AuthEnvelopedDataReader extends AuthEnvelopedDataDecoder {
	/**
	 * Cleared only for detached GCM content; it decides when the trailing fields are parsed and
	 * which ContentDecryptor constructor is used.
	 */
	private boolean buffered = true;
	private boolean detached = false;
	private AlgorithmIdentifier cipherAlgorithm;
	/**
	 * Byte count of bufferedContent; stays 0 in the unbuffered path, which still passes it to
	 * ContentDecryptor.
	 */
	private int contentLength;
	private Closeable contentCloser;
	private byte[] mac;
	private ByteArrayInputStream bufferedContent;

	/**
	 * Create an AuthEnvelopedDataReader from input streams
	 * @param in The input stream for the encoded authenticated enveloped-data object
	 * @param detachedIn If not null, then this input stream should provide the encoded content of an encrypted object, and the in input stream should provide the ASN.1 encoding of the content without the encoded content
	 * @param fips_m The FIPS context state.
	 * @throws IOException If an I/O error occurs
	 * @throws CMSException Decoding error
	 */
	public AuthEnvelopedDataReader(InputStream in, InputStream detachedIn, FipsContextState fips_m) throws IOException {
		super(in, detachedIn, fips_m);
		if (detachedIn != null) {
			detached = true;
		}
		parseEnvelope();
	}

	/**
	 * Copies the detached stream, or the embedded content read through ContentInputStream, into
	 * memory in 1024-byte chunks up to end of stream. The result is cached, so repeat calls return
	 * the same stream; when buffered is false it returns bufferedContent unchanged, which is null.
	 */
	private InputStream bufferContent() throws IOException {

		if (bufferedContent != null) {
			return bufferedContent;
		}
		if (buffered) {
			// The buffered content needs no action on close
			Closeable localCloser = new Closeable() {

				@Override
				public void close() {
				}
			};
			// Embedded content gets the no-op closer through ContentInputStream; detached content
			// keeps it as contentCloser instead.
			InputStream localContent = detachedInput;
			if (null == localContent) {
				localContent = new ContentInputStream(parser, localCloser);
			} else {
				contentCloser = localCloser;
			}
			ByteArrayOutputStream localOutputStream = new ByteArrayOutputStream(1024);
			byte[] localBuffer = new byte[1024];
			while (true) {
				int bytesRead = localContent.read(localBuffer);
				if (-1 == bytesRead) {
					break;
				}
				localOutputStream.write(localBuffer, 0, bytesRead);
			}
			localContent.close();
			ByteBuffer localByteBuffer = ByteBuffer.wrap(localOutputStream.toByteArray());
			if (localByteBuffer.hasArray()) {
				bufferedContent = new ByteArrayInputStream(localByteBuffer.array());
				contentLength = localByteBuffer.array().length;
			}
		}
		return bufferedContent;
	}

	/*
	 * Parses the envelope of the input stream up to the encapsulated content
	 * 
	 */
	private void parseEnvelope() throws IOException {
		// A fresh state per parse collects originator info, recipient infos, auth attributes and
		// later the secret key that getContentInputStream needs.
		state = new AuthEnvelopedDataState();

		try {
			if (!parser.isConstructed()) {
				throw new CMSException(missingElement("AuthEnvelopedData Sequence tag"));
			}
			// The outer element must be a constructed SEQUENCE, universal tag 16.
			if (parser.getTag() != 16) {
				throw new CMSException(missingElement("AuthEnvelopedData Sequence tag"));
			}

			if (!parser.next()) {
				throw new CMSException(missingElement("version"));
			}

			Asn1Integer version = (Asn1Integer) ASN1.decode(Asn1ParameterTypes.INSTANCE, parser);

			// Any version above 0 is rejected.
			if (0 < version.intValue()) {
				throw new CMSException("Unable to decode: Unsupported AuthEnvelopedData version " + version.intValue());
			}

			if (!parser.next()) {
				throw new CMSException(missingElement("OriginatorInfo or CMSRecipientInfos"));
			}

			// A context tag [0] here marks optional OriginatorInfo; without it, the current
			// element is decoded as CMSRecipientInfos without advancing the parser.
			if (parser.getTag() == ASN1.makeTypeTag(0)) {
				// Build OriginatorInfo type
				Asn1Node originatorInfoNode = ASN1.decode(TypeRegistry.INSTANCE.getType("OriginatorInfo").taggedType(ASN1
						.makeTypeTag(0)), parser);
				state.setOriginatorInfo(originatorInfoNode);

				if (!parser.next()) {
					throw new CMSException(missingElement("CMSRecipientInfos"));
				}
			}

			Asn1Node recipientInfosNode = ASN1.decode("CMSRecipientInfos", parser);

			state.setRecipientInfos(recipientInfosNode, fipsState);

			//designate the encapsulated content
			if (!parser.next()) {
				throw new CMSException(missingElement("AuthEnvelopedData - EncryptedContentInfo Sequence tag"));
			}

			if (!parser.isConstructed()) {
				throw new CMSException(missingElement("AuthEnvelopedData - EncryptedContentInfo Sequence tag"));
			}

			if (parser.getTag() != 16) {
				throw new CMSException(missingElement("AuthEnvelopedData - EncryptedContentInfo Sequence tag"));
			}

			if (!parser.next()) {
				throw new CMSException(missingElement("EncapsulatedContentInfo - ContentType"));
			}
			contentType = (ObjectIdentifier) ASN1.decode(Asn1TypeTags.INSTANCE, parser);

			if (!parser.next()) {
				throw new CMSException(missingElement("EncryptedContentInfo: ContentEncryptionAlgorithm"));
			}

			Asn1Node cipherParamsNode = ASN1.decode("AlgorithmIdentifier", parser);

			cipherAlgorithm = new AlgorithmIdentifier(cipherParamsNode);
			// The match on GCM ignores case, so any cipher name containing gcm combined with
			// detached input turns buffering off; embedded content and other ciphers stay
			// buffered.
			if(cipherAlgorithm.getAlgorithm().toUpperCase().contains("GCM".toUpperCase())){
				if (detached) {
					buffered = false;
				}
			}
			//Here we need to check if the encrypted content is present
			if (detachedInput == null && (!parser.next() ||
					parser.getTag() != ASN1.makeTypeTag(0))) {
				throw new CMSException(missingElement("EncryptedContentInfo: encryptedContent"));
			}
			// In buffered mode the content must be consumed before the trailing fields can be
			// reached in the same stream.
			if (buffered) {

				//Read the encrypted content into a buffer, then parse the trailing fields
				bufferContent();
				parseAuthAttributesAndMac();
			}

		} catch (Asn1Exception e) {
			throw new CMSException("Could not decode data, invalid encoding encountered."
					+ e.getMessage());
		}
	}

	/**
	 * Reads the optional [1] auth attributes, the MAC, and optional [2] unauthenticated
	 * attributes, then requires the input to be exhausted.
	 */
	private void parseAuthAttributesAndMac() throws IOException {

		try {
			if (parser.next()) {
				throw new CMSException();
			}
			if (!parser.next()) {
				throw new CMSException("Unexpected value.");
			}

			boolean hasAuthAttributes = parser.getTag() == ASN1.makeTypeTag(1);
			// Auth attributes may be left out only when the content type is data; any other type
			// without [1] is rejected.
			if (!contentType.equals(CmsUtils.DATA_ID) && !hasAuthAttributes) {
				throw new CMSException(missingElement("Auth attributes"));
			}
			if (hasAuthAttributes) {
				Asn1Constructed authAttributesValue = (Asn1Constructed) ASN1.decode(AsnRc2Type.INSTANCE, parser);
				Asn1Node authAttributesNode = ASN1.decode(TypeRegistry.INSTANCE.getType(
						"AuthAttributes").taggedType(ASN1.makeTypeTag(1)), authAttributesValue.getContentBytes());

				// Both the decoded node and its full encoding go into the shared state, which
				// ContentDecryptor later receives through state.getAuthAttributes().
				state.setAuthAttributes(authAttributesNode, authAttributesValue.getEncoded());
				parser.next();
			}

			if (parser.getTag() != Asn1Tag.INSTANCE.getTag()) {
				throw new CMSException(missingElement("Message Authentication Code "));
			}

			// The MAC is the raw value bytes of this element, taken only after its tag has been
			// checked.
			mac = parser.getValueBytes();

			if (!buffered && !detached) {
				((ContentDecryptor) contentStream).setMac(mac);
			}

			if (parser.next()) {
				unauthAttributes = AuthAttributesCodec.decodeAttributes(ASN1.decode(TypeRegistry.INSTANCE.getType(
						"AuthAttributes").taggedType(ASN1.makeTypeTag(2)), parser));

				if (parser.next()) {
					throw new CMSException("Authenticated Enveloped Data End Sequence tag missing");
				}
			}

			// Any byte left after the structure is treated as an error.
			if (-1 != input.read()) {
				throw new CMSException("Unexpected value.");
			}

			if (!buffered && !detached) {
				closeContentStream();
			}

		} catch (Asn1Exception e) {
			throw new CMSException("Could not decode data, invalid encoding encountered."
					+ e.getMessage());
		}

	}

	/**
	 * The finally block wipes the shared state even when closing the input fails.
	 */
	private void closeContentStream() throws IOException {

		try {
			input.close();
		} catch (Asn1Exception e) {
			throw new CMSException("Could not decode data, invalid encoding encountered."
					+ e.getMessage());
		} finally {
			KeyWiper.SecretWiper.clearSensitive(state);
		}
	}

	@Override
	public InputStream getContentInputStream() throws IOException {

		// Repeat calls return the same stream, so the decryptor is built once.
		if (contentStream != null) {
			return contentStream;
		}

		// Neither path can build a decryptor without the content-encryption key.
		if (!state.isSecretKeyAvailable()) {
			throw new CMSException("The method decryptSecretKey"
					+ " for at least one recipient has to be invoked before getting the content stream.");
		}

		if (buffered) {
			Closeable localCloser = new Closeable() {

				@Override
				public void close() throws IOException {
					closeContentStream();
				}

			};

			// Buffered path: the length is known, and closing the decryptor runs
			// closeContentStream.
			contentStream = new ContentDecryptor(bufferedContent, contentLength, state.getSecretKey(), mac, cipherAlgorithm,
					state.getAuthAttributes(), contentType, localCloser, fipsState);
		} else {
			Closeable localCloser = new Closeable() {

				@Override
				public void close() throws IOException {
					closeContentStream();
				}

			};
			InputStream localContent = detachedInput;

			// Unbuffered path: the trailing fields are parsed only now, so mac is set before the
			// decryptor is built; contentLength is still 0 here.
			contentCloser = localCloser;
			parseAuthAttributesAndMac();

			contentStream = new ContentDecryptor(localContent, cipherAlgorithm, contentLength, state.getSecretKey(), mac,
					state.getAuthAttributes(), contentType, contentCloser, fipsState);

		}

		return contentStream;
	}

	@Override
	public boolean verify() throws CMSException {

		// The MAC can only be checked once all content has passed through the stream and it has
		// been closed.
		if (null == contentStream) {
			throw new CMSException(
					"The content stream has not been created yet. To create it call getContentInputStream().");
		}

		if (contentStream.isOpen()) {
			throw new CMSException(
					"The content stream has not been closed and the entire encapsulated content might not have been read. Can't invoke verify method unless the entire content has been consumed and the content stream is closed");
		}
		
		return ((ContentDecryptor) contentStream).verifyMac();

	}
}
