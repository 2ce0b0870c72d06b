/*
 * Writes a TSTInfo as the content of a timestamp token. The constructor copies every value out of
 * TimeStampInfoParams. getContentStream hands out a NullOutputStream whose closer runs
 * encodeTstInfo, so the TSTInfo is encoded when the caller closes that stream, not at
 * construction. encodeTstInfo builds a positional list of ten entries in TSTInfo field order, with
 * null for each absent optional field. It encodes the list into contentStream and then closes
 * wrappedStream.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TimeStampTokenEncoder extends Encoder {

    private final String policyId;
    private final String digestAlgorithm;
    private final byte[] digestValue;
    private final BigInteger serialNumber;
    private final Date generationTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final GeneralName authorityName;
    private final X509ExtensionSpec extensionSpec;

    /**
     * The stream returned for content. Closing it triggers encodeTstInfo through the closer set up
     * in the constructor.
     */
    private final NullOutputStream outputStream;

    public TimeStampTokenEncoder(OutputStream s, OutputStream detached, TimeStampInfoParams params, FipsContextState fipsConfig) {
        super(s, detached, fipsConfig);
        this.policyId = params.getPolicyId();
        this.digestAlgorithm = params.getDigestAlgorithm();
        this.digestValue = params.getDigestValue();
        this.serialNumber = params.getSerialNumber();
        this.generationTime = params.getGenerationTime();
        this.accuracy = params.getAccuracy();
        this.ordering = params.getOrdering();
        this.nonce = params.getNonce();
        this.authorityName = params.getAuthorityName();
        this.extensionSpec = params.getExtensionSpec();

        Closeable closer = new Closeable() {
            @Override
            public void close() throws CMSException { encodeTstInfo(); }
        };
        this.outputStream = new NullOutputStream(closer);
    }

    /**
     * algOid is null when AlgorithmOids has no OID for the digest name. The
     * IllegalArgumentException thrown then is not caught in encodeTstInfo, but the finally block
     * there still closes wrappedStream.
     */
    private Asn1Node digestAlgorithmId(AlgorithmOid algOid, String algName) {
        if (algOid == null) {
            throw new IllegalArgumentException("Algorithm not supported: " + algName);
        }
        return new AlgorithmIdentifier(algOid).toAlgorithmIdentifier();
    }

    private void encodeTstInfo() throws CMSException {
        try {
            // Asn1Builder.create pairs entries with TSTInfo fields by position. Every optional
            // field therefore needs a null placeholder here to keep later fields in their slots.
            List data = new ArrayList();
            data.add(new Asn1Integer(1L)); // TSTInfo version

            data.add(new ObjectIdentifier(policyId));

            data.add(encodeMessageImprint());

            data.add(new Asn1Integer(this.serialNumber));

            data.add(new AsnTime(this.generationTime));

            data.add(encodeAccuracy());
            // Only a true ordering is written. False leaves the field absent, and
            // TimestampInfoDecoder reads an absent field back as false.
            if (this.ordering) {
                data.add(new AsnBoolean(this.ordering));
            } else {
                data.add(null);
            }
            if (this.nonce != null) {
                data.add(new Asn1Integer(this.nonce));
            } else {
                data.add(null);
            }
            if (this.authorityName != null) {
                data.add(encodeAuthorityName());
            } else {
                data.add(null);
            }
            // The encoded extensions are retagged as context tag 1. The authority name uses
            // context tag 0, which keeps the two optional fields apart.
            if (this.extensionSpec != null) {
                Asn1Node extensions = CertExtensionCodec.encodeExtensions(this.extensionSpec);
                data.add(extensions.withTag(Asn1Builder.contextTag(1)));
            } else {
                data.add(null);
            }

            Asn1Builder.create("TSTInfo", data).encode(this.contentStream);
        } catch (Asn1Exception ae) {
            throw new CMSException("Could not encode data: " + ae.getMessage());
        } finally {
            // wrappedStream is closed even when encoding fails. An IOException from that close is
            // dropped, so it cannot replace the CMSException already in flight.
            try {
                this.wrappedStream.close();
            } catch (IOException ie) {
                //Ignored.
            }
        }
    }

    private Asn1Node encodeMessageImprint() {
        List messageData = new ArrayList();
        AlgorithmOid digestOid = AlgorithmOids.getOid(this.digestAlgorithm);
        messageData.add(digestAlgorithmId(digestOid, this.digestAlgorithm));
        messageData.add(new Asn1OctetString(this.digestValue));

        return Asn1Builder.create("MessageImprint", messageData);
    }

    /**
     * Each of seconds, millis and micros is written only when it is greater than zero, and zero
     * leaves that slot null. For example, seconds 1, millis 0 and micros 500 encode seconds=1 and
     * micros=500, with millis absent.
     */
    private Asn1Node encodeAccuracy() {
        if (this.accuracy == null) {
            return null;
        }
        List accuracyData = new ArrayList();
        if (this.accuracy.getSeconds() > 0) {
            accuracyData.add(new Asn1Integer(this.accuracy.getSeconds()));
        } else {
            accuracyData.add(null);
        }
        if (this.accuracy.getMillis() > 0) {
            accuracyData.add(new Asn1Integer(this.accuracy.getMillis()));
        } else {
            accuracyData.add(null);
        }
        if (this.accuracy.getMicros() > 0) {
            accuracyData.add(new Asn1Integer(this.accuracy.getMicros()));
        } else {
            accuracyData.add(null);
        }

        return Asn1Builder.create("Accuracy", accuracyData);
    }

    /**
     * The GeneralName is rebuilt from its own encoding and wrapped in a one-element CMSGeneralName
     * tagged [0]. The decoder unwraps this again with getElement(0).
     */
    private Asn1Node encodeAuthorityName() {
        List nameData = new ArrayList();
        nameData.add(Asn1Builder.createFromEncoding("GeneralName", this.authorityName.getEncoded()));
        Asn1Node name = Asn1Builder.create("CMSGeneralName", nameData);
        return name.withTag(Asn1Builder.contextTag(0));
    }

    @Override
    protected OutputStream getContentStream(ObjectIdentifier oid) {
        // The oid is ignored. Content of any type goes to the same stream.
        return this.outputStream;
    }

    @Override
    public ContentType getType() {
        return ContentType.TIMESTAMP_INFO;
    }

}
