/*
 * Creates and parses CRMF certificate requests, each bound to the FipsContextState given at
 * construction or, by default, the one ContextFactory reports as current. Parsing reads one buffer
 * through Asn1Builder.readBuffer and hands it to CRMFCertRequest. Creation checks the spec types
 * and builds the request with or without proof-of-possession parameters. Read and decode failures
 * become CertRequestException carrying only the underlying message, with no cause chained.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.ProofGenerationParameters;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * CertRequest factory. Allows creation of certificate requests with or without producing
 * proof-of-possession.
 *
 */
public class CrmfCertRequestFactory implements CertRequestFactory {
    private static final String invalidSpecMessage = "Parameter spec is not an instance " +
            "of com.rsa.jsafe.cert.crmf.CRMFParameterSpec";

    private static final String requestErrorPrefix = "Could not generate certificate request: ";
    private static final int markLimit = 1024;

    /**
     * This context is passed to every CRMFCertRequest the factory builds or parses.
     */
    private final FipsContextState context;

    public CrmfCertRequestFactory() {
        this(ContextFactory.getCurrent());
    }

    public CrmfCertRequestFactory(FipsContextState context) {
        this.context = context;
    }

    @Override
    public CertRequest parseRequest(InputStream stream) throws CertRequestException {
        // Ensure mark() is supported on stream
        if (!stream.markSupported()) {
            // Only the local reference changes. BufferedInputStream may read ahead from the
            // caller's stream by more bytes than the request itself uses.
            stream = new BufferedInputStream(stream, 8192);
        }
        try {
            stream.mark(markLimit);
            final ByteBuffer data = Asn1Builder.readBuffer(stream);
            return new CRMFCertRequest(context, data);
        } catch (Asn1Exception e) {
            throw new CertRequestException(requestErrorPrefix + e.getMessage());
        } catch (IOException e) {
            throw new CertRequestException(requestErrorPrefix + e.getMessage());
        }
    }

    @Override
    public CertRequest createRequest(AlgorithmParameterSpec parameters) throws CertRequestException,
            InvalidAlgorithmParameterException {
        // A null spec also fails this instanceof test and is rejected.
        if (!(parameters instanceof CRMFParameterSpec)) {
            throw new InvalidAlgorithmParameterException(invalidSpecMessage);
        }

        return new CRMFCertRequest(context, (CRMFParameterSpec)parameters, null);
    }

    @Override
    public CertRequest createRequestWithProof(AlgorithmParameterSpec parameters,
            ProofGenerationParameters generateParams)
                    throws CertRequestException, InvalidAlgorithmParameterException {

        if (!(parameters instanceof CRMFParameterSpec)) {
            throw new InvalidAlgorithmParameterException(invalidSpecMessage);
        } else if (!(generateParams instanceof CRMFProofGenerationParams)) {
            // Unlike the spec check above, this exception is unchecked (InvalidParameterException
            // is a RuntimeException), so callers catching only the declared exceptions will not
            // catch it.
            throw new InvalidParameterException(
                "Parameters generateParams were not com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams");
        }

        return new CRMFCertRequest(context, (CRMFParameterSpec)parameters, (CRMFProofGenerationParams)generateParams);
    }

    @Override
    public String getFormatName() {
        return "CRMF";
    }
}
