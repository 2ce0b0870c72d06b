/*
 * Encodes CMS AuthenticatedData as a stream. The first call to a(contentType) generates a MAC key
 * and writes the header: version, originator info, recipient infos carrying that key, MAC
 * algorithm, optional [1] digest algorithm and the start of EncapsulatedContentInfo. It returns a
 * stream that feeds content to the MAC or to a digest. Closing the content stream runs
 * finishEncoding, which ends the content, writes auth attributes, the MAC and unauth attributes,
 * and closes the outer SEQUENCE.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.EncoderWithCEK;
import com.rsa.jsafe.cms.RecipientInfo;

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
import javax.crypto.spec.SecretKeySpec;

public class AuthenticatedDataEncoder extends EncoderWithCEK {
    /**
     * Default MAC key length in bytes, used when the params give 0 key bits.
     */
    private static final int BLOCK_SIZE = 16;
    private String digestName;
    private ObjectIdentifier contentType;
    private OutputStream contentStream;
    private boolean useAuthAttributes;
    private final int macKeyLength;
    private final RecipientInfo[] recipientInfos;
    private final String macAlgorithm;
    private final AlgorithmOid macAlgorithmId;
    private final Collection<? extends Certificate> certificates;
    private final Collection<? extends CRL> crls;
    private final Attribute[] authAttributes;
    private final Attribute[] unauthAttributes;
    private CryptoMac mac;
    private SecretKey macKey;
    private final SecureRandom random;

    
    public AuthenticatedDataEncoder(final OutputStream dataOutputStream, OutputStream encodedOutput, AuthenticatedDataParams params, FipsContextState fipsContext) throws CMSException { 
        super(dataOutputStream, encodedOutput, fipsContext);
        this.recipientInfos = params.getRecipientInfos();
        this.macAlgorithm = params.getMacAlgorithm();
        this.macAlgorithmId = AlgorithmOids.forMacAlgorithm(macAlgorithm);
        // Bits are turned into bytes by integer division: 256 gives 32, 100 gives 12, and 0 gives
        // the default of 16.
        this.macKeyLength = params.getMacKeyBits() == 0 ? BLOCK_SIZE : params.getMacKeyBits() / 8;
        // Empty arrays become null, so later code only needs a null check to mean "no attributes".
        this.authAttributes = filterAttributes(params.getAuthAttributes());
        this.unauthAttributes = filterAttributes(params.getUnauthAttributes());
        this.random = CmsUtils.selectRandom(params.getRandom(), fipsContext);

        CertStore certStore = params.getCertStore();

        // A null certificate selector and an empty X509CRLSelector select every certificate and
        // CRL in the store.
        if (certStore != null) {
            try {
                this.certificates = certStore.getCertificates(null);
                this.crls = certStore.getCRLs(new X509CRLSelector());
            } catch (CertStoreException e) {
                throw new IllegalArgumentException("Could not read certificate store: " + e.getMessage());
            }
        } else {
            certificates = null;
            crls = null;
        }

        // This check runs after the store has been read, so an unsupported algorithm is reported
        // only once construction has got this far.
        if (macAlgorithmId == null) {
            throw new CMSException("Unsupported MAC Algorithm: " + macAlgorithm);
        }
    }
    
    private Closeable createCloseCallback() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                finishEncoding();
            }
        };
    }
    
    /**
     * With no auth attributes, the MAC comes straight from the content stream. Otherwise it is
     * computed over the DER of the SET-tagged attributes, while the [2]-tagged form is what gets
     * written.
     */
    private byte[] macAttributes(final Asn1Node2 authenticatedAttributes) {
        if (authenticatedAttributes == null) {
            return ((CipherOutputStream)contentStream).getResult();
        }
        // The MAC covers the attributes encoded with the SET tag (17).
        byte[] authenticatedAttributesContent = Asn1Util.encode(authenticatedAttributes
            .getChildByTag(17));
        mac.engineUpdate(authenticatedAttributesContent, 0, authenticatedAttributesContent.length);
        return mac.engineDoFinal();
    }

    private Attribute[] filterAttributes(Attribute[] attributes) {
        return attributes == null || attributes.length == 0 ? null : attributes;
    }

    private Asn1Node2 encodeAttributes(Attribute[] attributes) {
        return attributes == null ? null : Asn1Util.create("AuthAttributes",
            AuthAttributesCodec.encodeAttributes(attributes));
    }

    /**
     * The version written is always V0.
     */
    private Asn1Integer createVersion() {
        return new Asn1Integer(CmsVersion.V0.getValue());
    }
    
    /**
     * Returns null unless auth attributes are in use. Content type and message digest always fill
     * slots 0 and 1, followed by the caller's attributes; for example, three caller attributes
     * give an array of 5.
     */
    private Asn1Node2 buildAuthAttributes() {
        if (!useAuthAttributes) {
            return null;
        }
        Asn1Node2[] authAttributes = new Asn1Node2[this.authAttributes == null ? 2 : 2 + this.authAttributes.length];
        final Asn1Node2 contentTypeNode = AuthAttributesCodec.encodeAttribute(
            new ObjectIdentifier("1.2.840.113549.1.9.3"), contentType);
        final Asn1Node2 messageDigestNode = AuthAttributesCodec.encodeAttribute(
            new ObjectIdentifier("1.2.840.113549.1.9.4"),
            new Asn1OctetString((((DigestingContentStream)contentStream).getDigest(digestName, false))));
        authAttributes[0] = contentTypeNode;
        authAttributes[1] = messageDigestNode;
        if (this.authAttributes != null) {
            Asn1Node2[] authAttributesNodes = AuthAttributesCodec.encodeAttributes(this.authAttributes);
            System.arraycopy(authAttributesNodes, 0, authAttributes, 2, authAttributesNodes.length);
        }
        return Asn1Util.create("AuthAttributes", authAttributes);
    }

    /**
     * The order matches the AuthenticatedData layout: close the content, end
     * EncapsulatedContentInfo, write the attributes, the MAC and unauth attributes, then end the
     * outer SEQUENCE.
     */
    private void finishEncoding() throws IOException {
        try {
            // With d null, the indefinite-length [0] wrapper opened in a() is ended here.
            // Otherwise d is closed instead.
            if (d == null) {
                b.endConstructed();
            } else {
                d.close();
            }

            b.endConstructed();

            Asn1Node2 authAttributes = buildAuthAttributes();
            if (authAttributes != null) {
                // The attributes are written under the [2] context tag.
                authAttributes.getChildByTag(Asn1Util.contextTag(2)).writeDER(b);
            }
            byte[] macResult = macAttributes(authAttributes);

            // Tag 4 is OCTET STRING, which holds the MAC value.
            b.primitive(4, macResult, 0, macResult.length);

            if (unauthAttributes != null) {
                final Asn1Node2 encodedUnauthenticatedAttributes = encodeAttributes(unauthAttributes);
                encodedUnauthenticatedAttributes.getChildByTag(Asn1Util.contextTag(3)).writeDER(b);
            }

            b.endConstructed();

            a.close();
        } finally {
            // The MAC is cleared even when encoding fails.
            if (mac != null) {
                mac.clear();
            }
        }
    }

    private void initMac() throws CMSException {
        generateMacKey();
        try {
            this.mac = ServiceFactories.newMac(macAlgorithm, c, ProviderServices.allServices);
            mac.engineInit(macKey, null);
        } catch (Exception e) {
            throw new CMSException("Mac algorithm " + macAlgorithm + " is not a valid algorithm");
        }
    }

    /**
     * Fills macKeyLength random bytes and wraps them as the MAC key; the raw bytes are also kept
     * in e.
     */
    private void generateMacKey() {
        byte[] macKeyData = new byte[macKeyLength];
        ByteConverter.checkRandom(random);
        random.nextBytes(macKeyData);
        macKey = new SecretKeySpec(macKeyData, macAlgorithm);
        e = macKeyData;
    }

    /**
     * A second call with the same content type returns the existing stream, and a different type
     * throws. Only the first call initialises the MAC and writes the header.
     */
    @Override
    protected OutputStream a(ObjectIdentifier contentType) throws CMSException {
        if (contentStream != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException("Content stream was already retrieved for contentType " + this.contentType.toString());
            }

            return contentStream;
        }
        
        initMac();

        this.contentType = contentType;

        // Auth attributes are used for any non-DATA content or whenever the caller supplied auth
        // attributes.
        if (!contentType.equals(CmsUtils.DATA_ID) || authAttributes != null) {
            // The digest name is the MAC algorithm name minus its first four characters; for
            // example, "HmacSHA256" gives "SHA256".
            digestName = macAlgorithm.substring(4);
            useAuthAttributes = true;
        }

        // Begin AuthenticatedData
        b.beginConstructed(16, -1L);
        
        Asn1Integer version = createVersion();
        version.writeDER(b);

        Asn1Node2 originatorInfoNode = RecipientInfoBuilder.buildOriginatorInfo(certificates, crls);

        if (originatorInfoNode != null) {
            originatorInfoNode
                .getChildByTag(Asn1Util.contextTag(0)).writeDER(b);
        }

        // The generated MAC key is handed to the recipient-info builder along with the digest
        // name.
        Asn1Node2 recipientInfosNode =
            RecipientInfoBuilder.encodeRecipientInfos(recipientInfos, macKey, digestName, 0, random, c);
        recipientInfosNode.writeDER(b);

        AuthAttributesCodec.encodeAlgorithmId(macAlgorithmId).writeDER(b);

        // The [1] digest algorithm is written only when auth attributes are used, which is what
        // the decoder relies on to expect [2] attributes.
        if (digestName != null) {
            Asn1Node2 digestAlgorithmNode = AuthAttributesCodec.encodeAlgorithmId(AlgorithmOids
                .forDigestAlgorithm(digestName));
            digestAlgorithmNode.getChildByTag(Asn1Util.contextTag(1)).writeDER(b);
        }

        // BEGIN EncapsulatedContentInfo
        b.beginConstructed(16, -1L);

        contentType.writeDER(b);

        OutputStream output;
        
        // For embedded content, an indefinite-length [0] is opened and the inner writer carries
        // the close callback. When d is set, the wrapping stream carries the callback instead, so
        // finishEncoding is triggered from one place.
        if (d == null) {
            b.beginConstructed(Asn1Util.contextTag(0), -1L);
            if (contentType.equals(CmsUtils.DATA_ID)) {
                output = new BerOutputStream(4, 4, b, createCloseCallback());
            } else {
                output = new DerOutputStream(4, 4, b, createCloseCallback());
            }
        } else {
            output = d;
        }
        // A digesting stream is used when auth attributes are present, and a MAC stream is used
        // otherwise.
        contentStream =
            useAuthAttributes ? new DigestingContentStream(output, digestName, d == null ? null : createCloseCallback(), c) : new CipherOutputStream(output,
                mac, d == null ? null : createCloseCallback());

        return contentStream;
    }

    @Override
    public ContentType getType() {
        return ContentType.AUTHENTICATED_DATA;
    }
}
