package com.rsa.cryptoj.cms;

import java.security.cert.X509CRL;
import java.util.List;

/**
 * A version of PkixCertPathBuilder which validates the paths it builds with a
 * SuiteBCertPathValidator.
 */
public class PkixSuiteBTlsCertPathBuilder extends PkixCertPathBuilder
{

  /**
   * Constructs a PkixSuiteBTlsCertPathBuilder object.
   *
   * @param context
   *          the context object
   * @param certStores
   *          the certificate stores
   */
  public PkixSuiteBTlsCertPathBuilder(FipsContextState context,
      List<ProviderMode> certStores)
  {
    super(context, certStores);
  }

  /**
   * Constructs a PkixSuiteBTlsCertPathBuilder for building the path of a
   * CRL issuer.
   * @param context the context object
   * @param certStores Stores of certificates
   * @param crlBeingChecked The CRL for which we are validating the signature.
   */
  PkixSuiteBTlsCertPathBuilder(FipsContextState context,
                               List<ProviderMode> certStores,
                               X509CRL crlBeingChecked) {
    // Used for a CRL issuer path. The CRL is passed on to each validator the builder creates.
    super(context, certStores, crlBeingChecked);
  }

  /**
   * Every path this builder produces goes through the SuiteB checks of SuiteBCertPathValidator,
   * together with the CRL being checked.
   */
  @Override
  protected CertPathValidatorBase createValidator()
  {
    return new SuiteBCertPathValidator(context, certStores, crl);
  }
}
