/*
 * Decodes a TSTInfo from the content stream during construction, so decoding errors surface from
 * the constructor. decodeTstInfo converts each field into a Java value, with absent optional
 * fields read as null, false or zero. It stores the result in a TimeStampInfoImpl and swaps
 * dataStream for a NullInputStream whose close closes encodedStream. The encoded stream must hold
 * nothing after the TSTInfo.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.TimeStampInfo;
import com.rsa.jsafe.cms.TimeStampTokenDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

public final class TimestampInfoDecoder extends TimeStampTokenDecoder {

    private TimeStampInfoImpl timeStampInfo;

    public TimestampInfoDecoder(InputStream in, InputStream detachedIn, FipsContextState fipsConfig) throws IOException {
        super(in, detachedIn, fipsConfig);
        decodeTstInfo();
    }

    /**
     * A missing accuracy yields null, and each missing subfield reads as 0. An
     * IllegalArgumentException from the Accuracy constructor is rethrown as a CMSException, so
     * callers see a single decode error type.
     */
    private Accuracy decodeAccuracy(Asn1Node info) throws CMSException {
        Asn1Node acc = info.getField("accuracy");
        if (acc == null) {
            return null;
        }
        long accSeconds = 0;
        int accMillis = 0;
        int accMicros = 0;

        Asn1Node accSecondsNode = acc.getField("seconds");
        if (accSecondsNode != null) {
            accSeconds = ((Asn1Integer) accSecondsNode).toLong();
        }
        Asn1Node accMillisNode = acc.getField("millis");
        if (accMillisNode != null) {
            accMillis = ((Asn1Integer) accMillisNode).toInt();
        }
        Asn1Node accMicrosNode = acc.getField("micros");
        if (accMicrosNode != null) {
            accMicros = ((Asn1Integer) accMicrosNode).toInt();
        }

        try {
            return new Accuracy(accSeconds, accMillis, accMicros);
        } catch (IllegalArgumentException e) {
            throw new CMSException(e.getMessage());
        }
    }

    private void decodeTstInfo() throws IOException {
        try {
            Asn1Node tstInfo = Asn1Builder.decode(TypeRegistry.INSTANCE.getType("TSTInfo"), this.contentStream);

            int tstInfoVersion = ((Asn1Integer) tstInfo.getField("version")).toInt();
            // Versions 0 and 1 pass, and anything above 1 is rejected before any other field is
            // read.
            if (tstInfoVersion > 1) {
                throw new CMSException("Unable to decode: Unsupported TSTInfo version " + tstInfoVersion);
            }

            String tstPolicy = tstInfo.getField("policy").toString();

            Asn1Node tstMessageImprint = tstInfo.getField("messageImprint");
            Asn1Node digestAlgName = tstMessageImprint.getField("hashAlgorithm");
            String tstDigestAlgName = new AlgorithmIdentifier(digestAlgName).getName();
            byte[] tstDigestValue = ((Asn1OctetString) tstMessageImprint.getField("hashedMessage")).getValue();
            BigInteger tstSerialNumber = ((Asn1Integer) tstInfo.getField("serialNumber")).toBigInteger();
            Date tstGenTime = ((AsnTime) tstInfo.getField("genTime")).getDate();

            Accuracy tstAccuracy = decodeAccuracy(tstInfo);

            Asn1Node orderingNode = tstInfo.getField("ordering");
            // An absent ordering means false, which matches the encoder leaving the field out when
            // it is false.
            boolean tstOrdering = orderingNode != null ? ((AsnBoolean) orderingNode).booleanValue() : false;
            Asn1Node nonceNode = tstInfo.getField("nonce");
            BigInteger tstNonce = nonceNode != null ? ((Asn1Integer) nonceNode).toBigInteger() : null;
            Asn1Node tsaNode = tstInfo.getField("tsa");
            GeneralName tstAuthName = null;
            // The tsa node wraps the name. Its first element is re-encoded and parsed as a
            // GeneralName, which undoes the CMSGeneralName wrapping done by TimeStampTokenEncoder.
            if (tsaNode != null) {
                tstAuthName = new GeneralName(Asn1Builder.getEncoding(tsaNode.getElement(0)));
            }
            ObjectTypeSequence tstExts = (ObjectTypeSequence)tstInfo.getField("extensions");

            timeStampInfo = new TimeStampInfoImpl(tstPolicy, tstDigestAlgName, tstDigestValue, tstSerialNumber, tstGenTime, tstAccuracy, tstOrdering, tstNonce, tstAuthName, tstExts);
            dataStream = new NullInputStream(asCloseable());
            // One extra read checks that nothing follows the TSTInfo. Any trailing byte fails
            // decoding instead of being silently ignored.
            if (encodedStream.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
        } catch (Asn1Exception ae) {
            throw new CMSException("Could not decode data, invalid encoding encountered: " + ae.getMessage());
        }
    }

    private Closeable asCloseable() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                encodedStream.close();
            }
        };
    }

    @Override
    public TimeStampInfo getTimeStampInfo() throws CMSException {
        // checkDecoded comes from the superclass. Once it passes, this returns the value built in
        // the constructor.
        checkDecoded();
        return this.timeStampInfo;
    }

}
