/*
 * Reads a CMS EncryptedData structure from a stream. The constructor parses the header up to the
 * start of the encrypted content, checking the version and recording the content type and content
 * encryption AlgorithmIdentifier. Without detached input, it leaves the reader positioned at the
 * embedded [0] content. getContentInputStream then decrypts that content or the detached stream.
 * Closing the decrypted stream makes readTrailer read the optional [1] attributes and check that
 * nothing follows. ASN.1 decoding errors are rethrown as CMSException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.EncryptedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedDataStreamDecoder extends EncryptedDataDecoder {

    private AlgorithmIdentifier algorithmIdentifier;

    public EncryptedDataStreamDecoder(InputStream inputStream, InputStream detachedStream,
                                      FipsContextState fipsContextState) throws IOException {
        super(inputStream, detachedStream, fipsContextState);
        parseHeader();
    }

    private void parseHeader() throws IOException {
        try {
            // Each step requires the next element to exist and carry the expected tag; otherwise a
            // CMSException names the missing part.
            if (!reader.isConstructed() || reader.getTag() != 16) {
                throw new CMSException(errorMessage("Sequence tag"));
            }
            if (!reader.next()) {
                throw new CMSException(errorMessage("version"));
            }
            Asn1Integer version = (Asn1Integer)Asn1Builder.decode(Asn1ParameterTypes.INSTANCE, reader);
            // Versions above 2 are refused.
            if (version.intValue() > 2) {
                throw new CMSException("Unable to decode: Unsupported EncryptedData version "
                        + version.intValue());
            }
            if (!reader.next() || !reader.isConstructed() || reader.getTag() != 16) {
                throw new CMSException(errorMessage("EncryptedContentInfo Sequence"));
            }
            if (!reader.next()) {
                throw new CMSException(errorMessage("EncryptedContentInfo: ContentType"));
            }

            contentType = (ObjectIdentifier) Asn1Builder.decode(Asn1TypeTags.INSTANCE, reader);
            if (!reader.next()) {
                throw new CMSException(errorMessage("EncryptedContentInfo: ContentEncryptionAlgorithm"));
            }
            Asn1Node2 asn1AlgorithmIdentifier = Asn1Builder.decode("AlgorithmIdentifier", this.reader);
            algorithmIdentifier = new AlgorithmIdentifier(asn1AlgorithmIdentifier);
            // With detached input, the [0] element is not required here.
            if (detachedInput == null && (!reader.next() || reader.getTag() != Asn1Builder.contextTag(0))) {
                throw new CMSException(errorMessage("EncryptedContentInfo: encryptedContent"));
            }
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        }
    }

    private Closeable createTrailerCloser() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                readTrailer();
            }
        };
    }

    private void readTrailer() throws IOException {
        try {
            // The first next() must report the end of EncryptedContentInfo. The second moves to
            // the following element of EncryptedData, which may only be the [1] attributes.
            if (reader.next()) {
                throw new CMSException(); // unexpected tag encountered in EncryptedContentInfo
            }
            if (reader.next()) {
                Asn1Node2 node = Asn1Builder.decode(TypeRegistry.INSTANCE.getType("AuthAttributes").withTag(Asn1Builder.contextTag(1)), reader);
                authAttributes = AuthAttributesCodec.decode(node);
                if (reader.next()) {
                    throw new CMSException(); // unexpected tag encountered in EncryptedData
                }
            }
            // Any byte after the structure makes the input invalid.
            if (input.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
            input.close();
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        }
    }

    @Override
    public InputStream getContentInputStream() {
        // Repeated calls return the same stream.
        if (decryptedStream != null) {
            return decryptedStream;
        }
        Closeable trailerCloser = null;
        InputStream contentStream = detachedInput;
        // Embedded content is read through the reader, and the trailer closer is attached to that
        // stream. With detached input, the decrypted stream carries the closer instead.
        if (detachedInput == null) {
            contentStream = new ContentInputStream(reader, createTrailerCloser());
        } else {
            trailerCloser = createTrailerCloser();
        }
        // secretKey must be set before this call, since its encoded bytes are read here.
        decryptedStream = new DecryptedContentStream(contentStream, algorithmIdentifier, secretKey.getEncoded(), trailerCloser, fipsState);
        return decryptedStream;
    }

}
