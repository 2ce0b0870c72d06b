/*
 * Streams a CMS EncryptedData structure under a secret key supplied by the caller.
 * openContentStream first creates the encrypting stream, because the header's content encryption
 * AlgorithmIdentifier is built from that stream's algorithm and parameters. It then writes the
 * version, content type and identifier with indefinite lengths. Finally it points the encryptor at
 * an embedded [0] writer or at the detached output. When content writing ends, finishEncoding
 * closes EncryptedContentInfo, appends the attributes as [1] if present, and closes the outer
 * SEQUENCE and the output streams.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class EncryptedDataEncoder extends Encoder {

    private final String encryptionAlgorithm;
    private final SecretKey key;
    /**
     * May be null; it decides both the version and whether the [1] field is written.
     */
    private final Attribute[] authAttributes;
    private ContentEncryptingStream contentEncryptor;
    private ObjectIdentifier contentType;
    private final SecureRandom random;

    public EncryptedDataEncoder(OutputStream out, OutputStream detachedOutput, EncryptionParameters parameters,
                                FipsContextState fipsState) {
        super(out, detachedOutput, fipsState);
        encryptionAlgorithm = parameters.getAlgorithm();
        key = parameters.getKey();
        authAttributes = parameters.getAuthAttributes();
        // The random from the parameters, which may be null, is passed together with the FIPS
        // state to CmsUtils.selectRandom.
        random = CmsUtils.selectRandom(parameters.getRandom(), fipsState);
    }

    private Asn1Node2 encodeAuthAttributes(Attribute[] authAttributes) {
        return authAttributes == null ? null : Asn1Builder.create("AuthAttributes",
                AuthAttributesCodec.encode(authAttributes));
    }

    private Closeable createFinishCloser() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                finishEncoding();
            }
        };
    }

    /**
     * Must run after all ciphertext has been written. It also closes the detached output when one
     * is in use.
     */
    private void finishEncoding() throws IOException {
        asn1Out.endConstructed(); // close EncryptedContentInfo
        if (authAttributes != null) {
            this.encodeAuthAttributes(authAttributes).retag(Asn1Builder.contextTag(1)).encode(asn1Out);
        }
        asn1Out.endConstructed(); // close EncryptedData
        output.close(); // close the outer stream
        if (detachedOut != null) {
            detachedOut.close(); // close the detached stream
        }
    }

    private Asn1Node2 buildContentEncryptionAlgorithm()  {
        return CipherParams.encodeAlgorithmIdentifier(this.contentEncryptor.getAlgorithm(),
                this.contentEncryptor.getParameters(), null);
    }

    private CmsVersion selectVersion() {
        // A non-null but empty attribute array still gives version 0.
        return authAttributes == null || authAttributes.length == 0 ? CmsVersion.V0 : CmsVersion.V2;
    }

    @Override
    protected OutputStream openContentStream(ObjectIdentifier contentType) throws CMSException {
        if (contentEncryptor != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException("Content stream was already retrieved for contentType " +
                        this.contentType.toString());
            }
            return contentEncryptor;
        }
        this.contentType = contentType;
        // In detached mode nothing wraps the output, so the encryptor carries the closer itself.
        // In embedded mode the [0] writer below gets the closer instead.
        Closeable finishCloser = null;
        if (detachedOut != null) {
            finishCloser = createFinishCloser();
        }
        // Created before the header because buildContentEncryptionAlgorithm reads its algorithm
        // and parameters.
        contentEncryptor = new ContentEncryptingStream(encryptionAlgorithm, key, finishCloser, random, fipsState);

        asn1Out.beginConstructed(16, -1); // SEQUENCE, indefinite length
        selectVersion().writeTo(asn1Out);
        asn1Out.beginConstructed(16, -1);
        contentType.encode(asn1Out);
        buildContentEncryptionAlgorithm().encode(asn1Out);
        OutputStream os;
        if (detachedOut == null) {
            // Data content uses the BER writer and other types use the DER writer, both under
            // context tag [0].
            if (contentType.equals(CmsUtils.DATA_ID)) {
                os = new BerOutputStream(Asn1Builder.contextTag(0), 4, asn1Out, createFinishCloser());
            } else {
                os = new DerOutputStream(Asn1Builder.contextTag(0), 4, asn1Out, createFinishCloser());
            }
        } else {
            os = detachedOut;
        }
        // The output is wired only after the header is written, so the ciphertext follows it.
        contentEncryptor.setOutput(os);
        return contentEncryptor;
    }

    @Override
    public ContentType getType() {
        return ContentType.ENCRYPTED_DATA;
    }
}
