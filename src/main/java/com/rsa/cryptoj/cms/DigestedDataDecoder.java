/*
 * Decodes a CMS DigestedData structure. The constructor parses the header up to the encapsulated
 * content type, then exposes the content, embedded or supplied separately, through a digesting
 * stream. When that stream is closed, a callback reads the rest of the structure, including the
 * stored digest, and checks that the input ends there. verify compares the stored digest with the
 * one computed while the content was read, so it depends on that close having happened.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DigestedDataDecoder extends com.rsa.jsafe.cms.DigestedDataDecoder {
    private static final String INVALID_DATA_MSG = "DigestedData contained invalid data.";
    
    private String digestAlgorithm;
    private byte[] digestBytes;

    public DigestedDataDecoder(InputStream streamingDecoder,
            InputStream contentStream, FipsContextState fips) throws IOException {
        super(streamingDecoder, contentStream, fips);
        parseDigestedData();
    }
    
    private void parseDigestedData() throws IOException {
        try {
            if (!decoder.isConstructed()
                    || decoder.getTag() != 16) {
                throw new CMSException(invalidDataMessage("Sequence tag"));
            }
            if (!decoder.next()) {
                throw new CMSException(invalidDataMessage("version"));
            }
            Asn1Integer versionNode = (Asn1Integer) Asn1Builder.read(
                    Asn1ParameterTypes.INSTANCE, decoder);
            // Versions above 2 are rejected; lower values are accepted.
            if (versionNode.toInt() > 2) {
                throw new CMSException("Unable to decode: Unsupported "
                        + "DigestedData version " + versionNode.toInt());
            }

            if (!decoder.next()) {
                throw new CMSException(invalidDataMessage("Digest Algorithm Identifier"));
            }
            Asn1Node2 digestAlgId = Asn1Builder.readNamed(
                    "AlgorithmIdentifier", decoder);
            // Only the algorithm name is kept; it selects the digest engine and is the key verify
            // uses to fetch the computed digest.
            digestAlgorithm = new AlgorithmIdentifier(digestAlgId)
                    .getName();
            
            if (!decoder.next() || !decoder.isConstructed()
                    || decoder.getTag() != 16) {
                throw new CMSException(invalidDataMessage("Encapsulated Content Info"));
            }

            if (!decoder.next()) {
                throw new CMSException(invalidDataMessage(
                        "EncapsulatedContentInfo: ContentType"));
            }
            contentType = (ObjectIdentifier) Asn1Builder.read(
                    Asn1TypeTags.INSTANCE, decoder);
            initContent();
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding "
                    + "encountered." + e.getMessage());
        }
    }

    private void initContent() throws IOException {
        // Either the content was passed in, or, it is embedded.
        DigestInputStream dis;
        // With no detached content, the content is embedded in a [0] wrapper that must follow the
        // content type.
        if (detachedContent == null) {
            // Then this is embedded
            if (!decoder.next() ||
                    decoder.getTag() != Asn1Builder
                            .contextTag(0)) {
                throw new CMSException(INVALID_DATA_MSG);
            }
            if (!decoder.next()) {
                throw new CMSException(INVALID_DATA_MSG);
            }
            // The end check is attached to the inner content stream here, so the digesting stream
            // gets no owner.
            InputStream contentIn = new ContentInputStream(decoder, contentCloseCallback());
            dis = new DigestInputStream(contentIn, digestAlgorithm, null, fipsState);
            contentStream = dis;
        }
        else {
            // Detached content is digested directly, and the digesting stream itself runs the end
            // check when closed.
            dis = new DigestInputStream(detachedContent, digestAlgorithm,
                    contentCloseCallback(), fipsState);
            contentStream = dis;   
        }
    }

    private void checkEnd() throws IOException {
        try {   
            // Embedded content has an extra [0] level to leave; detached content skips this step.
            if (detachedContent == null && decoder.next()) {
                throw new CMSException(INVALID_DATA_MSG);
            }
            // Must report the end of the EncapsulatedContentInfo sequence.
            if (decoder.next()) {
                throw new CMSException(INVALID_DATA_MSG);
            }
            // The next element must be a primitive OCTET STRING (tag 4) that holds the stored
            // digest.
            if (!decoder.next() || decoder.isConstructed()
                    || decoder.getTag() != 4) {
                throw new CMSException(INVALID_DATA_MSG);
            }
            digestBytes = decoder.readOctetString();
            if (decoder.next()) {
                throw new CMSException(INVALID_DATA_MSG);
            }         
            if (encodedInput.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
            encodedInput.close();
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding "
                    + "encountered." + e.getMessage());
        }
    }

    private Closeable contentCloseCallback() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                checkEnd();
            }
        };
    }
    
    @Override
    public boolean verify() throws CMSException {
        // The computed digest exists only after the content stream is closed, and the end check
        // reads the stored digest at that same point.
        if (contentStream.isOpen()) {
            throw new CMSException("The content stream has not been closed "
                    + "and the entire encapsulated content might not have been "
                    + "read. Cannot invoke verify method unless the entire "
                    + "content has been consumed and the content stream is "
                    + "closed");
        }
        DigestInputStream dis = (DigestInputStream) contentStream;
        byte[] newDigest = dis.getDigest(digestAlgorithm);
        // Returns false rather than throwing when either digest is missing.
        return digestBytes != null && newDigest != null
                && Arrays.equals(digestBytes, newDigest);
    }
}
