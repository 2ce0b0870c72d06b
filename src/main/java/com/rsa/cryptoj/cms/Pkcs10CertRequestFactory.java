/*
 * Parses and creates PKCS #10 certificate requests bound to a FipsContextState, by default the
 * current one from ContextFactory. Parsing first decodes one buffer read by
 * Asn1Builder.readBuffer. If decoding fails, it rewinds to the mark and retries on everything
 * ByteStreamReader.readAll returns. Creation needs signing parameters, whose private key and
 * random source go to Pkcs10CertRequest, so createRequest always throws.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.ProofGenerationParameters;
import com.rsa.jsafe.cert.pkcs10.PKCS10ParameterSpec;
import com.rsa.jsafe.cert.pkcs10.PKCS10SigningParameters;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * CertRequest factory for PKCS #10 requests. Creating a request requires signing
 * parameters.
 *
 */
public class Pkcs10CertRequestFactory implements CertRequestFactory {

    private static final String requestErrorPrefix = "Could not generate certificate request: ";
    private static final int markLimit = 1024;

    private final FipsContextState context;

    public Pkcs10CertRequestFactory() {
        this(ContextFactory.getCurrent());
    }

    public Pkcs10CertRequestFactory(FipsContextState context) {
        this.context = context;
    }

    @Override
    public CertRequest parseRequest(InputStream stream) throws CertRequestException {
        // Ensure reset() is supported on stream
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream, 8192);
        }

        try {
            // The mark lets the fallback path rewind. If the first attempt reads more than 1024
            // bytes, reset may fail, and that IOException is reported as CertRequestException.
            stream.mark(markLimit);

            /* Attempt to parse raw data first */
            final ByteBuffer data = Asn1Builder.readBuffer(stream);
            return new Pkcs10CertRequest(context, data);
        } catch (Asn1Exception e) {
            try {
                /* Failed to parse raw, so rewind and read the stream through ByteStreamReader */
                stream.reset();
                final byte[] allData = ByteStreamReader.readAll(stream);
                return new Pkcs10CertRequest(context, ByteBuffer.wrap(allData));
            }  catch (ByteStreamReader.ReadException re) {
                // A fallback read failure reports the message of the original decoding error e,
                // not that of re.
                throw new CertRequestException(requestErrorPrefix + e.getMessage());
            } catch (Asn1Exception ae) {
                throw new CertRequestException(requestErrorPrefix + ae.getMessage());
            } catch (IOException ie) {
                throw new CertRequestException(requestErrorPrefix + ie.getMessage());
            }
        } catch (IOException e) {
            // Only I/O failures from the first read land here; decoding failures take the fallback
            // path above.
            throw new CertRequestException(requestErrorPrefix + e.getMessage());
        }
    }

    @Override
    public CertRequest createRequest(AlgorithmParameterSpec parameters) {
        throw new UnsupportedOperationException("PKCS #10 requests require a PrivateKey to sign the request. Use alternate API.");
    }

    @Override
    public CertRequest createRequestWithProof(AlgorithmParameterSpec parameters,
            ProofGenerationParameters generateParams) throws CertRequestException,
            InvalidAlgorithmParameterException {

        // Unlike the CRMF factory, both type mismatches here, null included, raise the checked
        // InvalidAlgorithmParameterException.
        if (!(parameters instanceof PKCS10ParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters were not com.rsa.jsafe.cert.pkcs10.PKCS10ParameterSpec");
        } else if (!(generateParams instanceof PKCS10SigningParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters generateParams were not com.rsa.jsafe.cert.pkcs10.PKCS10SigningParameters");
        }

        // The signing parameters supply the private key and random source that the new request is
        // built with.
        final PKCS10SigningParameters signingParams = (PKCS10SigningParameters)generateParams;
        return new Pkcs10CertRequest(context, (PKCS10ParameterSpec)parameters,
                signingParams.getPrivateKey(), signingParams.getRandom());
    }

    @Override
    public String getFormatName() {
        return "PKCS10";
    }
}
