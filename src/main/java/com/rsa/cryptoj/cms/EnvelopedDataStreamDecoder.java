/*
 * Reads a CMS EnvelopedData structure from a stream. The constructor parses the version and
 * optional [0] originator info, and collects the recipient infos in a RecipientDecoderSet. It then
 * reads the EncryptedContentInfo's content type and content encryption AlgorithmIdentifier,
 * stopping at the embedded [0] content unless detached input is used. A recipient must decrypt the
 * content key before getContentInputStream is called. Closing the returned stream runs
 * readTrailer, which reads the optional [1] attributes, checks that the input is exhausted and
 * always wipes the recipients and content key.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.EnvelopedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class EnvelopedDataStreamDecoder extends EnvelopedDataDecoder {

    private AlgorithmIdentifier algorithmIdentifier;
    /**
     * Set only with detached input. In the embedded case the closer is attached to the
     * ContentInputStream, and this field stays null.
     */
    private Closeable trailerCloser;

    public EnvelopedDataStreamDecoder(InputStream inputStream, InputStream detachedStream,
                                      FipsContextState fipsContextState) throws IOException {
        super(inputStream, detachedStream, fipsContextState);
        parseHeader();
    }

    private void parseHeader() throws IOException {
        try {
            this.recipients = new RecipientDecoderSet();
            if (!this.reader.isConstructed() || this.reader.getTag() != 16) {
                throw new CMSException(this.errorMessage("Sequence tag"));
            }
            if (!this.reader.next()) {
                throw new CMSException(this.errorMessage("version"));
            }
            Asn1Integer version = (Asn1Integer)Asn1Builder.decode(Asn1ParameterTypes.INSTANCE, this.reader);
            // Versions above 4 are refused.
            if (version.intValue() > 4) {
                throw new CMSException("Unable to decode: Unsupported EnvelopedData version " + version.intValue());
            }
            if (!this.reader.next()) {
                throw new CMSException(this.errorMessage("OriginatorInfo or CMSRecipientInfos"));
            }

            // Originator info is optional, so the element at this position may already be the
            // recipient infos.
            if (this.reader.getTag() == Asn1Builder.contextTag(0)) {
                Asn1Node2 originatorInfo = Asn1Builder.decode(TypeRegistry.INSTANCE.getType("OriginatorInfo")
                        .withTag(Asn1Builder.contextTag(0)), reader);
                this.recipients.setOriginatorInfo(originatorInfo);
                if (!this.reader.next()) {
                    throw new CMSException(this.errorMessage("CMSRecipientInfos"));
                }
            }
            Asn1Node2 recInfos = Asn1Builder.decode("CMSRecipientInfos", this.reader);
            // Recipient infos are decoded up front so that a key can be decrypted before the
            // content is read.
            this.recipients.setRecipientInfos(recInfos, this.fipsState);

            if (!this.reader.next() || !this.reader.isConstructed() || this.reader.getTag() != 16) {
                throw new CMSException(this.errorMessage("EncryptedContentInfo Sequence"));
            }
            if (!this.reader.next()) {
                throw new CMSException(this.errorMessage("EncryptedContentInfo: ContentType"));
            }

            contentType = (ObjectIdentifier) Asn1Builder.decode(Asn1TypeTags.INSTANCE, this.reader);
            if (!this.reader.next()) {
                throw new CMSException(this.errorMessage("EncryptedContentInfo: ContentEncryptionAlgorithm"));
            }
            Asn1Node2 asn1AlgorithmIdentifier = Asn1Builder.decode("AlgorithmIdentifier", this.reader);
            algorithmIdentifier = new AlgorithmIdentifier(asn1AlgorithmIdentifier);
            // Detached input does not require the [0] element.
            if (this.detachedInput == null && (!this.reader.next() || this.reader.getTag() != Asn1Builder.contextTag(0))) {
                throw new CMSException(this.errorMessage("EncryptedContentInfo: encryptedContent"));
            }
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        }
    }

    private void readTrailer() throws IOException {
        try {
            // The first next() must reach the end of EncryptedContentInfo. The second moves within
            // EnvelopedData, where only the [1] attributes may follow.
            if (this.reader.next()) {
                throw new CMSException(); // unexpected tag encountered in EncryptedContentInfo
            }
            if (this.reader.next()) {
                Asn1Node2 node = Asn1Builder.decode(TypeRegistry.INSTANCE.getType("AuthAttributes")
                        .withTag(Asn1Builder.contextTag(1)), this.reader);
                this.authAttributes = AuthAttributesCodec.decode(node);
                if (this.reader.next()) {
                    throw new CMSException("Unexpected value."); // unexpected tag encountered in EnvelopedData
                }
            }
            if (this.input.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
            this.input.close();
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        } finally {
            // The key material is wiped whether the trailer checks pass or fail.
            Sensitive.Wiper.wipe(recipients);
            Sensitive.Wiper.wipe(contentKey);
            contentKey = null;
        }
    }

    @Override
    public InputStream getContentInputStream() throws CMSException {
        if (this.decryptedStream != null) {
            return this.decryptedStream;
        }

        // The content key taken from the recipient set below must already be decrypted.
        if (!this.recipients.isKeyDecrypted()) {
            throw new CMSException("The method decryptSecretKey for at least one recipient has to be invoked " +
                    "before getting the content stream.");
        }

        Closeable closer = new Closeable() {
            @Override
            public void close() throws IOException {
                readTrailer();
            }
        };

        InputStream contentStream = detachedInput;
        if (detachedInput == null) {
            contentStream = new ContentInputStream(this.reader, closer);
        } else {
            trailerCloser = closer;
        }
        decryptedStream = new DecryptedContentStream(contentStream, algorithmIdentifier, this.recipients.getContentKey(), trailerCloser, fipsState);
        return decryptedStream;
    }

}
