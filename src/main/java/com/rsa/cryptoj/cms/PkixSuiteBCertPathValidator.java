/*
 * Delegates each engineValidate call to a new SuiteBBaseValidator instead of the plain base
 * validator. The context and trust store given at construction are passed to it. Otherwise it
 * follows the same steps as the plain PKIX validator: debug logging, one new validator per call,
 * and mapping decoding errors to the standard exception.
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

public class PkixSuiteBCertPathValidator extends CertPathValidatorSpi
{

  private final FipsContextState context;
  private final List<ProviderMode> trustStore;
  private final DebugLog logger;

  public PkixSuiteBCertPathValidator(FipsContextState context,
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
      logger.log("PKIX SuiteB Validator engineValidate()");
    }
    // The variable has the base type, so only validate is called. A new instance per call keeps
    // validations independent, and the null argument means there is no CRL being checked.
    BaseCertPathValidator validator =
        new SuiteBBaseValidator(context, trustStore, null);

    try {
      return validator.validate(certPath, params);
    } catch (Asn1Exception e) {
      // Decoding errors become a CertPathValidatorException with a CertificateParsingException
      // cause, which matches what the standard API declares.
      throw new CertPathValidatorException(new CertificateParsingException(
          "Decoding a certificate or CRL extension failed during validation."));
    }
  }
}
