/*
 * Writes a CMS ContentInfo as indefinite-length BER. The constructor opens the outer SEQUENCE, the
 * first openContentStream writes the content type OID and opens the [0] wrapper, and closing the
 * returned stream ends both and closes the output. Calls must follow that order, and one encoder
 * carries only one content type.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes a ContentInfo. Data content is written as a BER octet string,
 * any other content type is written as already encoded bytes.
 */
public final class ContentEncoder extends Encoder {
    private OutputStream content;
    private ObjectIdentifier contentType;
    public ContentEncoder(OutputStream streamingEncoder,
            OutputStream content, FipsContextState fips) {
        super(streamingEncoder, content, fips);
        // Tag 16 is SEQUENCE; -1 asks for indefinite length, since the content size is not known
        // in advance.
        encoder.beginConstructed(16, -1L);
    }
    
    private void finish() throws IOException {
        // Ends [0] and then the outer SEQUENCE, the reverse of the order in which they were
        // opened.
        encoder.endConstructed();
        encoder.endConstructed();
        output.close();
    }
    
    @Override
    protected OutputStream openContentStream(ObjectIdentifier type)
            throws CMSException {
        // A repeated call with the same type returns the existing stream instead of writing a
        // second header; a different type throws.
        if (content != null) {
            if (!type.equals(contentType)) {
                throw new CMSException("Content stream was already retrieved "
                        + "for contentType " + contentType.toString());
            }
            return content;
        }
        contentType = type;
        type.encode(encoder);
        encoder.beginConstructed(Asn1Builder.contextTag(0),
                -1L);
        if (type.equals(CmsUtils.DATA_ID)) {
            content = new BerOutputStream(4, 4,
                    new StreamingBerEncoder(output), new Closeable() {
                        @Override
                        public void close() throws IOException {
                            finish();
                        } 
                    });
        }
        else {
            // Bytes go straight into the encoder without wrapping, so callers must supply content
            // that is already encoded.
            content = new OutputStream() {
                private boolean open = true;
                @Override
                public void close() throws IOException {
                    // The flag stops a second close from ending the constructions again.
                    if (open) {
                        open = false;
                        finish();        
                    }
                }
                @Override
                public void write(int arg0) throws IOException {
                    write(new byte[] { (byte) arg0 }, 0, 1);
                }
                @Override
                public void write(byte[] b, int off, int len)
                        throws IOException {
                    if (!open) {
                        throw new IOException();
                    }
                    ContentEncoder.this.encoder.write(b, off, len);
                }
            };
        }
        return content;
    }

    @Override
    public ContentType getType() {
        return ContentType.CONTENT_INFO;
    }
}
