/*
 * Decodes a streamed CMS AuthenticatedData structure and checks its MAC. The constructor parses
 * everything before the encapsulated content. getContentInputStream then returns a stream that
 * runs the content through either the MAC or a digest. Closing or finishing that stream calls
 * finishDecoding, which parses the trailing auth attributes, MAC value and unauth attributes. The
 * required call order is: decrypt the recipient secret key, get the content stream, read it fully
 * and close it, then call verify.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.AuthenticatedDataDecoder;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public final class AuthenticatedDataDecoder2 extends AuthenticatedDataDecoder {

    /**
     * Set only when the optional [1] digest algorithm is present. It chooses between a digest
     * stream and a direct MAC stream, and it makes a [2] auth-attributes element mandatory after
     * the content.
     */
    private boolean hasAuthAttributes;
    private AlgorithmIdentifier digestAlgorithm;
    private AlgorithmIdentifier macAlgorithm;
    /**
     * Filled by finishDecoding from the OCTET STRING after the content, so it is null until the
     * content stream has reached its end.
     */
    private byte[] receivedMac;
    private CryptoMac mac;

    public AuthenticatedDataDecoder2(final InputStream dataInputStream, final InputStream encodedInput, FipsContextState fipsContext) throws IOException {
        super(dataInputStream, encodedInput, fipsContext);
        parseHeader();
    }

    /**
     * Builds the key from the decrypted secret bytes, named after the decoded MAC algorithm. Any
     * failure to create or initialise the MAC becomes a CMSException, and the original exception
     * is not kept.
     */
    private void initMac() throws CMSException {
        SecretKeySpec secret = new SecretKeySpec(a.getSecretKeyBytes(), macAlgorithm.getName());
        try {
            mac = ServiceFactories.newMac(macAlgorithm.getName(), e, ProviderServices.allServices);
            mac.engineInit(secret, null);
        } catch (Exception e1) {
            throw new CMSException("Mac algorithm " + macAlgorithm.getName() + "is not a valid algorithm");
        }
    }

    /**
     * Each readNext must succeed before the next field is decoded, so a truncated header fails
     * with a message naming the missing field. Asn1Exception is rewrapped as a CMSException.
     */
    private void parseHeader() throws IOException {
        a = new AuthAttributesProcessor();
        try {
            // The outer element must be a constructed universal tag 16 (SEQUENCE).
            if (!d.isConstructed() || d.getIdentifier() != 16) {
                throw new CMSException(a("AuthenticatedData Sequence tag"));
            }
            if (!d.readNext()) {
                throw new CMSException(a("version"));
            }
            Asn1Integer version = (Asn1Integer)Asn1Util.decode(Asn1ParameterTypes.INSTANCE, d);

            // Versions 0 to 3 are accepted and anything higher is rejected.
            if (version.toInt() > 3) {
                throw new CMSException("Unable to decode: Unsupported AuthenticatedData version " + version.toInt());
            }

            if (!d.readNext()) {
                throw new CMSException(a("OriginatorInfo or CMSRecipientInfos"));
            }

            // The [0] originatorInfo field is optional; when it is present, one more element must
            // follow for the recipient infos.
            if (d.getIdentifier() == Asn1Util.contextTag(0)) {
                Asn1Node2 originatorInfoNode = Asn1Util.decode(
                    TypeRegistry.INSTANCE.getType("OriginatorInfo").withTagNumber(Asn1Util.contextTag(0)), d);

                a.processOriginatorInfo(originatorInfoNode);

                if (!d.readNext()) {
                    throw new CMSException(a("CMSRecipientInfos"));
                }
            }

            Asn1Node2 receiverInfos = Asn1Util.decode("CMSRecipientInfos", d);

            a.processRecipientInfos(receiverInfos, e);

            if (!d.readNext()) {
                throw new CMSException(a("Message Authentication Code Algorithm Identifier"));
            }
            Asn1Node2 macAlgorithmNode = Asn1Util.decode("AlgorithmIdentifier", d);
            macAlgorithm = new AlgorithmIdentifier(macAlgorithmNode);

            if (!d.readNext()) {
                throw new CMSException(a("DigestAlgorithmIdentifier or Encapsulated Content Info"));
            }

            // A [1]-tagged digest algorithm is optional and is the only thing that sets
            // hasAuthAttributes.
            if (d.getIdentifier() == Asn1Util.contextTag(1)) {
                Asn1Node2 digestAlgorithmNode = Asn1Util.decode(
                    TypeRegistry.INSTANCE.getType("AlgorithmIdentifier").withTagNumber(Asn1Util.contextTag(1)), d);
                digestAlgorithm = new AlgorithmIdentifier(digestAlgorithmNode);
                hasAuthAttributes = true;

                if (!d.readNext()) {
                    throw new CMSException(a("Encapsulated Content Info"));
                }
            }

            if (!d.isConstructed() || d.getIdentifier() != 16) {
                throw new CMSException(a("AuthenticatedData - EncapsulatedContentInfo Sequence tag"));
            }

            if (!d.readNext()) {
                throw new CMSException(a("EncapsulatedContentInfo - ContentType"));
            }
            g = (ObjectIdentifier)Asn1Util.decode(Asn1TypeTags.INSTANCE, d);

            // With no digest algorithm, only the DATA content type is allowed.
            if (!g.equals(CmsUtils.DATA_ID) && !hasAuthAttributes) {
                throw new CMSException("The digest algorithm must exist for any content type other than DATA");
            }

            // When f is null, the content is embedded: the next element must be the explicit [0]
            // wrapper, and the reader is moved onto its first inner element so the content stream
            // can start there.
            if (f == null) {
                if (!d.readNext() || d.getIdentifier() != Asn1Util.contextTag(0)) {
                    throw new CMSException(a("EncryptedContentInfo: encryptedContent"));
                }

                if (!d.readNext()) {
                    throw new CMSException(a("EncryptedContentInfo - contentInfo"));
                }
            }
        } catch (Asn1Exception ex) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + ex.getMessage());
        }
    }

    /**
     * Runs when the content stream ends. It checks the end-of-contents of the [0] wrapper and the
     * EncapsulatedContentInfo SEQUENCE, reads [2] auth attributes if expected, the MAC OCTET
     * STRING and optional [3] unauth attributes, and then requires the input to be exhausted.
     */
    private void finishDecoding() throws IOException {
        try {
            // Another element here means the [0] wrapper had no end marker where one was expected.
            if (f == null && d.readNext()) {
                throw new CMSException("EncapsulatedContentInfo Explicit[0] end tag missing");
            }

            if (d.readNext()) {
                throw new CMSException("EncapsulatedContentInfo Sequence end tag missing");
            }

            if (hasAuthAttributes) {
                if (!d.readNext() || d.getIdentifier() != Asn1Util.contextTag(2)) {
                    throw new CMSException(a("Auth attributes"));
                }

                // Decoding as ANY first keeps the raw bytes. Those bytes are decoded again as
                // typed AuthAttributes and are also passed with the MAC so it can be computed over
                // the attribute encoding.
                Asn1Constructed authAttributeNode = (Asn1Constructed)Asn1Util.decode(AsnRc2Type.ANY, d);

                Asn1Node2 authTypedNode =
                    Asn1Util.decode(
                        TypeRegistry.INSTANCE.getType("AuthAttributes").withTagNumber(
                            Asn1Util.contextTag(2)), authAttributeNode.getBytes());

                a.processAuthAttributes(authTypedNode, authAttributeNode.getBytes(), mac);
            }

            if (!d.readNext() || d.getIdentifier() != OctetStringType.INSTANCE.getTag()) {
                throw new CMSException(a("Message Authentication Code "));
            }

            receivedMac = d.readContent();

            // Any element after the MAC is taken as [3] unauth attributes, and a further element
            // after those is rejected.
            if (d.readNext()) {
                Asn1Node2 unAuthAttributeNode = Asn1Util.decode(
                    TypeRegistry.INSTANCE.getType("AuthAttributes").withTagNumber(
                        Asn1Util.contextTag(3)), d);
                b = AuthAttributesCodec.decodeAttributes(unAuthAttributeNode);

                if (d.readNext()) {
                    throw new CMSException("Authenticated Data End Sequence tag missing");
                }
            }

            // A trailing byte after the whole structure is an error; otherwise the input is
            // closed.
            if (c.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
            c.close();
        } catch (Asn1Exception ex) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + ex.getMessage());
        } finally {
            // Runs on success and on failure, so the secret material is cleared either way.
            KeyWiper.SecretWiper.clearSensitive(a);
            KeyWiper.SecretWiper.clear(j);
            j = null;
        }
    }

    /**
     * Shared by both content paths so that finishDecoding runs from whichever stream reaches the
     * end.
     */
    private Closeable createCloseCallback() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                finishDecoding();
            }
        };
    }

    @Override
    public InputStream getContentInputStream() throws CMSException {
        // Repeated calls return the same stream, and the MAC is not initialised again.
        if (h != null) {
            return h;
        }

        if (!a.isSecretKeyDecrypted()) {
            throw new CMSException(
                "The method decryptSecretKey for at least one recipient has to be invoked before getting the content stream.");
        }

        Closeable callback = null;
        InputStream contentStream = f;

        // With f null, the content is read from the encoding itself and the ContentInputStream
        // carries the callback. Otherwise the wrapping stream below carries it.
        if (contentStream == null) {
            contentStream = new ContentInputStream(d, createCloseCallback());
        } else {
            callback = createCloseCallback();
        }

        // Initialised only after the key-decryption check, because initMac needs the secret key
        // bytes.
        initMac();

        // Without auth attributes, the content is MACed directly. With them, the content is only
        // digested, and the MAC is later computed over the auth attributes.
        h = !hasAuthAttributes ? new CipherInputStream(contentStream, mac, callback) : new DigestInputStream(contentStream,
            digestAlgorithm.getName(), callback, e);
        return h;
    }

    @Override
    public boolean verify() throws CMSException {
        byte[] macResult;
        if (h == null) {
            throw new CMSException("The content stream has not been created yet. To create it call getContentInputStream().");
        }

        if (h.isOpen()) {
            throw new CMSException(
                "The content stream has not been closed and the entire encapsulated content might not have been read. Can't invoke verify method unless the entire content has been consumed and the content stream is closed");
        }
        // The content type and message-digest attributes must both match what was decoded and
        // computed before the attribute MAC is used; a mismatch throws rather than returning
        // false.
        if (hasAuthAttributes) {
            if (!g.equals(a.getContentType())) {
                throw new CMSException("The content type as part if the encapsulated content info does not match the auth attributes content type");
            }

            if (!Arrays.equals(a.getMessageDigest(), ((DigestInputStream)h).getDigest(digestAlgorithm.getName()))) {
                throw new CMSException("The decoded message digest does not match the computed message digest");
            } else {
                macResult = a.getComputedDigest();
            }
        } else {
            macResult = ((CipherInputStream)h).getResult();
        }

        // A MAC mismatch returns false, unlike the attribute checks above, which throw.
        if (java.security.MessageDigest.isEqual(receivedMac, macResult)) {
            return true;
        } else {
            return false;
        }

    }
}
