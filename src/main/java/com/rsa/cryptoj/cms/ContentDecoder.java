/*
 * Reads a CMS ContentInfo from a BER decoder as soon as it is constructed. It checks the outer
 * SEQUENCE, reads the content type OID and steps into the [0] wrapper, then gives the caller a
 * stream over the content. When that stream is closed, a callback checks that nothing follows the
 * content. The decoder, content type, content stream and encoded input fields belong to the base
 * decoder.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentInfoDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a ContentInfo and exposes its content as a stream.
 */
public final class ContentDecoder extends ContentInfoDecoder {
	private static final String INVALID_CONTENT_INFO = "Invalid ContentInfo data.";

	public ContentDecoder(final InputStream input, final InputStream content,
			FipsContextState fips)
			throws IOException {
		super(input, content, fips);
		// Parsing runs in the constructor, so a malformed header fails before any content stream
		// exists.
		parseContentInfo();
	}

	private void parseContentInfo() throws IOException {
		try {
			// ContentInfo must be a constructed SEQUENCE.
			if (!decoder.isConstructed()
					|| decoder.getTag() != 16) {
				throw new CMSException(INVALID_CONTENT_INFO);
			}
			if (decoder.next()) {
				contentType = (ObjectIdentifier) Asn1Builder.read(
						Asn1TypeTags.INSTANCE, decoder);
			} else {
				throw new CMSException(INVALID_CONTENT_INFO);
			}
			if (!decoder.next()
					|| decoder.getTag() != Asn1Builder
							.contextTag(0)) {
				throw new CMSException(INVALID_CONTENT_INFO);
			}
	        OpenStateInputStream contentIn;
	        if (!decoder.next()) {
	            throw new CMSException(INVALID_CONTENT_INFO);
	        }
	        // Closing the content stream runs checkEnd, so trailing-data errors surface from that
	        // close call.
	        Closeable contentClose = new Closeable() {
	            @Override
	            public void close() throws IOException {
	                checkEnd();
	            }
	        };
	        // Data content must be a single OCTET STRING (tag 4) read by ContentInputStream; any
	        // other content type is streamed as raw BER.
	        if (contentType.equals(CmsUtils.DATA_ID)) {
                // Should get Asn1 OctetString
                if (decoder.getTag() != 4) {
                    throw new CMSException(INVALID_CONTENT_INFO);
                }
	            contentIn = new ContentInputStream(decoder, contentClose);
	        }
	        else {
	            contentIn = new BerContentInputStream(decoder, contentClose);
	        }
	        contentStream = contentIn;
		} catch (Asn1Exception e) {
	        throw new CMSException("Could not decode data, invalid encoding "
	                + "encountered." + e.getMessage());
		}
	}

    private void checkEnd() throws IOException {
        try {                                   
            // Both calls must report no further element, and the second runs only when the first
            // returns false, so an extra element after the content is rejected.
            if (decoder.next() || decoder.next()) {
                throw new CMSException(INVALID_CONTENT_INFO);
            }
            // Once the ASN.1 structure has ended, even one more input byte is an error.
            if (encodedInput.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
            encodedInput.close();
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding "
                + "encountered." + e.getMessage());
        }
    }
}
