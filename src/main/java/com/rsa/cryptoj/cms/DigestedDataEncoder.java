/*
 * Streams a CMS DigestedData structure with indefinite lengths. openContentStream writes the
 * version, the digest AlgorithmIdentifier and the start of the encapsulated content info. It then
 * returns a stream that digests the content as it writes it, either inside an embedded [0] wrapper
 * or to the detached output. Closing that stream runs the closer from createDigestCloser, which
 * ends the open constructions, appends the digest as an OCTET STRING and closes the output.
 * Repeated calls with the same content type return the same stream.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class DigestedDataEncoder extends Encoder {

    private final AlgorithmOid digest;
    private final String digestAlgorithm;
    private DigestingContentStream contentStream;
    private ObjectIdentifier contentType;

    public DigestedDataEncoder(OutputStream out, OutputStream detachedOutput, DigestParameters parameters,
                               FipsContextState fipsState) throws CMSException {
        super(out, detachedOutput, fipsState);
        digestAlgorithm = parameters.getAlgorithm();
        // Names without an OID mapping are rejected here, before any output is written.
        digest = AlgorithmOids.lookup(digestAlgorithm);
        if (digest == null) {
            throw new CMSException("Unsupported digest algorithm: " + digestAlgorithm);
        }
    }

    @Override
    public ContentType getType() {
        return ContentType.DIGESTED_DATA;
    }

    @Override
    protected OutputStream openContentStream(ObjectIdentifier contentType) throws CMSException {
        // A second call with a different content type fails because the header has already been
        // written.
        if (contentStream != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException("Content stream was already retrieved for contentType " +
                        this.contentType.toString());
            }
            return contentStream;
        }
        this.contentType = contentType;
        asn1Out.beginConstructed(16, -1); // SEQUENCE, indefinite length
        // Plain data gets version 0, and any other content type gets version 2.
        CmsVersion version = contentType.equals(CmsUtils.DATA_ID) ? CmsVersion.V0 : CmsVersion.V2;
        version.writeTo(asn1Out);
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(digest);
        algorithmIdentifier.toNode().encode(asn1Out);
        asn1Out.beginConstructed(16, -1);
        contentType.encode(asn1Out);
        OutputStream os;
        // For embedded content, data uses the BER writer and other types use the DER writer. The
        // closer is attached to that writer, so the digesting stream is given none.
        if (detachedOut == null) {
            asn1Out.beginConstructed(Asn1Builder.contextTag(0), -1);
            if (contentType.equals(CmsUtils.DATA_ID)) {
                os = new BerOutputStream(4, 4, asn1Out,
                        createDigestCloser());
            } else {
                os = new DerOutputStream(4, 4, asn1Out,
                        createDigestCloser());
            }
            contentStream = new DigestingContentStream(os, digestAlgorithm, null, fipsState);
        } else {
            // Detached content is not placed in the structure, so the digesting stream itself
            // carries the closer.
            contentStream = new DigestingContentStream(detachedOut, digestAlgorithm, createDigestCloser(), fipsState);
        }
        return contentStream;
    }

    private Closeable createDigestCloser() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                // Order matters: the encapsulated content info must be closed before the digest,
                // which is the last field of DigestedData.
                if (detachedOut == null) {
                    asn1Out.endConstructed(); // close the eContent [0] wrapper
                } else {
                    detachedOut.close();
                }
                asn1Out.endConstructed(); // close the encapContentInfo SEQUENCE
                byte[] digest = contentStream.getDigest(digestAlgorithm, false);
                asn1Out.writePrimitive(4, digest, 0, digest.length);
                asn1Out.endConstructed(); // close the DigestedData SEQUENCE
                output.close(); // close the outer stream
            }
        };
    }
}
