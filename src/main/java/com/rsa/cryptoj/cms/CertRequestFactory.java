package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.ProofGenerationParameters;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Factory for certificate requests of one format.
 *
 */
public interface CertRequestFactory {

    /**
     * Generate a CertRequest from an {@link InputStream}
     *
     * @param stream the input stream to generate a {@link CertRequest} from.
     * @return the generated {@link CertRequest} object
     * @throws CertRequestException if the InputStream contains an invalid certificate request,
     * is not the correct format, or the stream cannot be read
     */
    CertRequest parseRequest(InputStream stream) throws CertRequestException;

    /**
     * Create a certificate request from the given parameters
     *
     * @param parameters the parameters to construct the request from
     * @return the certificate request
     * @throws InvalidAlgorithmParameterException if the given parameters do not match the
     * format of the factory
     * @throws CertRequestException if the request cannot be created
     */
    CertRequest createRequest(AlgorithmParameterSpec parameters)
        throws CertRequestException, InvalidAlgorithmParameterException;

    /**
     * Create a certificate request from the given parameters and the parameters used
     * to add proof-of-possession information to the request.
     * @param parameters the parameters to construct the request from
     * @param generateParams the parameters to add a proof-of-ownership information to the request
     * @return the certificate request
     * @throws InvalidAlgorithmParameterException
     * @throws CertRequestException
     */
    CertRequest createRequestWithProof(AlgorithmParameterSpec parameters,
            ProofGenerationParameters generateParams)
        throws CertRequestException, InvalidAlgorithmParameterException;

    /**
     * Returns the format name of the factory (Eg. "CRMF" or "PKCS10")
     * @return the format name
     */
    String getFormatName();

}
