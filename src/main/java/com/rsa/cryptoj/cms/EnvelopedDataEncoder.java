/*
 * Streams a CMS EnvelopedData structure. The constructor checks the key size and reads
 * certificates and CRLs from the optional CertStore. openContentStream creates the encrypting
 * stream, which supplies the content key. It then writes the version, optional [0] originator
 * info, recipient infos built from that key and the EncryptedContentInfo header, and wires the
 * encryptor to an embedded [0] writer or the detached output. finishEncoding closes the remaining
 * constructions, appends the [1] attributes and always wipes the saved key bytes, even when
 * writing fails.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.EncoderWithCEK;
import com.rsa.jsafe.cms.PasswordRecipientInfo;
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

public class EnvelopedDataEncoder extends EncoderWithCEK {

    private final String encryptionAlgorithm;
    private final RecipientInfo[] recipients;
    private final int keySize;
    private final Attribute[] authAttributes;
    private final Collection<? extends Certificate> certificates;
    private final Collection<? extends CRL> crls;
    private ContentEncryptingStream contentEncryptor;
    private ObjectIdentifier contentType;
    private final SecureRandom random;

    public EnvelopedDataEncoder(OutputStream out, OutputStream detachedOutput,
                                EncryptionRecipientParameters parameters, FipsContextState fipsState)
            throws CMSException {
        super(out, detachedOutput, fipsState);
        keySize = parameters.getKeySize();
        // 0 passes unchecked and goes to the encryptor as is; values from 1 to 39 are refused.
        if (keySize != 0 && keySize < 40) {
            throw new CMSException("The minimum key size is 40 bits");
        }
        recipients = parameters.getRecipientInfos();
        encryptionAlgorithm = parameters.getAlgorithm();
        authAttributes = parameters.getAuthAttributes();
        random = CmsUtils.selectRandom(parameters.getRandom(), fipsState);
        CertStore certStore = parameters.getCertStore();
        if (certStore != null) {
            try {
                // A null selector returns every certificate, and an empty X509CRLSelector matches
                // every X.509 CRL.
                certificates = certStore.getCertificates(null);
                crls = certStore.getCRLs(new X509CRLSelector());
            } catch (CertStoreException e) {
                throw new IllegalArgumentException("Could not read certificate store: " + e.getMessage());
            }
        } else {
            certificates = null;
            crls = null;
        }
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

    private void finishEncoding() throws IOException {
        try {
            asn1Out.endConstructed(); // close EncryptedContentInfo
            if (authAttributes != null) {
                this.encodeAuthAttributes(authAttributes).retag(Asn1Builder.contextTag(1)).encode(asn1Out);
            }

            asn1Out.endConstructed(); // close EnvelopedData
            output.close(); // close the outer stream
            if (detachedOut != null) {
                detachedOut.close(); // close the detached stream
            }
        } finally {
            // This is in finally so that the key copy is erased on failure as well.
            Sensitive.Wiper.wipe(contentKeyBytes);
            contentKeyBytes = null;
        }
    }

    private Asn1Node2 buildContentEncryptionAlgorithm()  {
        return CipherParams.encodeAlgorithmIdentifier(contentEncryptor.getAlgorithm(),
                contentEncryptor.getParameters(), null);
    }

    /**
     * Any password recipient forces version 3. Version 2 is used when there are originator
     * certificates or CRLs, or auth attributes, and every other case is version 0.
     */
    private Asn1Integer selectVersion() {
        for (RecipientInfo nextInfo : recipients) {
            if (nextInfo instanceof PasswordRecipientInfo) {
                return new Asn1Integer(CmsVersion.V3.getValue());
            }
        }

        // Both collections are set whenever a CertStore was given, so even an empty store selects
        // version 2.
        if (certificates != null || crls != null || authAttributes != null) {
            return new Asn1Integer(CmsVersion.V2.getValue());
        }
        return new Asn1Integer(CmsVersion.V0.getValue());
    }

    @Override
    protected OutputStream openContentStream(ObjectIdentifier contentType)
            throws CMSException {
        if (contentEncryptor != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException("Content stream was already retrieved for contentType " +
                        this.contentType.toString());
            }
            return contentEncryptor;
        }
        this.contentType = contentType;
        Closeable finishCloser = null;
        // In detached mode the encryptor carries the closer itself; in embedded mode the [0]
        // writer below gets it.
        if (detachedOut != null) {
            finishCloser = createFinishCloser();
        }
        // Created first because it provides the content key for the recipient infos and the
        // algorithm parameters for the header.
        contentEncryptor = new ContentEncryptingStream(encryptionAlgorithm, keySize, finishCloser, random, fipsState);

        asn1Out.beginConstructed(16, -1); // SEQUENCE, indefinite length
        selectVersion().encode(asn1Out);

        Asn1Node2 certs = RecipientInfoBuilder.encodeOriginatorInfo(certificates, crls);
        // Originator info is written as [0] only when encodeOriginatorInfo returns a node.
        if (certs != null) {
            certs.retag(Asn1Builder.contextTag(0)).encode(asn1Out);
        }
        SecretKey key = contentEncryptor.getKey();
        // Kept so that finishEncoding can wipe it after the content has been written.
        contentKeyBytes = key.getEncoded();
        // Recipient infos are written before EncryptedContentInfo, and each is built from the same
        // content key.
        RecipientInfoBuilder.encodeRecipientInfos(recipients, key, encryptionAlgorithm, keySize,
                random, fipsState).encode(asn1Out);
        asn1Out.beginConstructed(16, -1);
        contentType.encode(asn1Out);
        buildContentEncryptionAlgorithm().encode(asn1Out);

        OutputStream os;
        if (detachedOut == null) {
            // Data content uses the BER writer and other types use the DER writer, both under [0];
            // the writer carries the closer.
            if (contentType.equals(CmsUtils.DATA_ID)) {
                os = new BerOutputStream(Asn1Builder.contextTag(0), 4, asn1Out, createFinishCloser());
            } else {
                os = new DerOutputStream(Asn1Builder.contextTag(0), 4, asn1Out, createFinishCloser());
            }
        } else {
            os = detachedOut;
        }
        // Wired after the header so that the ciphertext follows it.
        contentEncryptor.setOutput(os);
        return contentEncryptor;
    }

    @Override
    public ContentType getType() {
        return ContentType.ENVELOPED_DATA;
    }
}
