/*
 * Plugs PKIX path validation into the standard CertPathValidatorSpi interface. Each engineValidate
 * call is handed to a new BaseCertPathValidator built from the context and trust store given at
 * construction. ASN.1 decoding failures during validation are reported as
 * CertPathValidatorException.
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

/**
 * PKIX certificate path validator.
 */
public class PkixCertPathValidator extends CertPathValidatorSpi
{

  /**
   * Both the context and the trust store are kept for the life of this object and passed to every
   * validator it creates.
   */
  private final FipsContextState context;
  private final List<ProviderMode> trustStore;
  private final DebugLog logger;

  /**
   * Construct a PkixCertPathValidator which uses the specified trust store
   * context.
   */
  public PkixCertPathValidator(FipsContextState context,
      List<ProviderMode> trustStore)
  {
    this.context = context;
    this.trustStore = trustStore;
    logger = new DebugLog();
  }

  @Override
  public CertPathValidatorResult engineValidate(CertPath path,
      CertPathParameters params)
          throws InvalidAlgorithmParameterException, CertPathValidatorException
  {
    // Checking the static flag first skips the log call when debugging is off.
    if (DebugLog.isDebugEnabled()) {
      logger.log("PKIX Validator engineValidate()");
    }
    // A new validator is made on every call, so no validation state carries over between paths.
    // The null argument means there is no CRL being checked.
    BaseCertPathValidator validator =
        new BaseCertPathValidator(context, trustStore, null);

    try {
      return validator.validate(path, params);
    } catch (Asn1Exception e) {
      // Asn1Exception is not allowed by the CertPathValidatorSpi contract, so it is rethrown as a
      // CertPathValidatorException whose cause is a CertificateParsingException.
      throw new CertPathValidatorException(new CertificateParsingException(
          "Decoding a certificate or CRL extension failed during validation."));
    }
  }
}
