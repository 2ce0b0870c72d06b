/*
 * Routes each engineValidate call to a new SuiteBCertPathValidator. That class's checkSuiteBStep
 * adds per-step certificate and public key checks on top of base path validation. The context and
 * trust store come from the constructor. As with the other validators, decoding errors are mapped
 * to CertPathValidatorException.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertificateParsingException;
import java.util.List;

public class PkixSuiteBTlsCertPathValidator extends CertPathValidatorSpi
{

  private final FipsContextState context;
  private final List<ProviderMode> trustStore;
  private final DebugLog logger;

  public PkixSuiteBTlsCertPathValidator(FipsContextState context,
      List<ProviderMode> trustStore)
  {
    this.context = context;
    this.trustStore = trustStore;
    logger = new DebugLog();
  }

  @Override
  public CertPathValidatorResult engineValidate(CertPath certPath,
    CertPathParameters params)
      throws InvalidAlgorithmParameterException, CertPathValidatorException
  {
    if (DebugLog.isDebugEnabled()) {
      logger.log("PKIX SuiteB TLS Validator engineValidate()");
    }
    // Creating a new validator per call means nothing is shared between validations. The null
    // argument means no CRL is being checked.
    BaseCertPathValidator validator =
        new SuiteBCertPathValidator(context, trustStore, null);

    try {
      return validator.validate(certPath, params);
    } catch (Asn1Exception e) {
      // Asn1Exception is converted because the SPI method may only throw the declared exception
      // types.
      throw new CertPathValidatorException(new CertificateParsingException(
          "Decoding a certificate or CRL extension failed during validation."));
    }
  }
}
