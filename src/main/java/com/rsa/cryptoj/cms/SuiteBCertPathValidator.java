/*
 * Adds SuiteB checks to the base path validator by overriding two hooks. checkSuiteBStep converts
 * the current certificate to a DecodedCertificate and applies rules chosen by step number.
 * createRevocationChecker supplies a CrlRevocationChecker. Both hooks read inherited state such as
 * the current certificate, the SuiteB level, the PKIX parameters and the CRL, so that state must
 * be set before they run.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.CRLParameters;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Certificate path validator that adds SuiteB compliance checks.
 */
class SuiteBCertPathValidator extends BaseCertPathValidator {

  SuiteBCertPathValidator(FipsContextState context, List<ProviderMode> certStores, X509CRL crl) {
    super(context, certStores, crl);
  }

  /**
   * An already decoded certificate is returned unchanged. Any other certificate is re-encoded and
   * parsed, and any failure, including an encoding error, is wrapped in
   * CertPathValidatorException.
   */
  private DecodedCertificate toSuiteBCertificate(X509Certificate cert)
      throws CertPathValidatorException {
    if (cert instanceof DecodedCertificate) {
      return (DecodedCertificate) cert;
    }

    try {
      return CertificateDecoder.decode(ByteBuffer.wrap(cert.getEncoded()));

    } catch (Exception e) {
      throw new CertPathValidatorException(
          "Unable to check certificate for SuiteB compliance.",
          e);
    }
  }

  @Override
  RevocationChecker2 createRevocationChecker(CertPath cp,
      CRLParameters params) {
    // The checker gets this path and the CRL parameters, together with the inherited context,
    // certificates, PKIX parameters and CRL.
    return new CrlRevocationChecker(context,
                                    certificates,
                                    pkixParameters,
                                    params,
                                    cp,
                                    crl);
  }

  @Override
  boolean checkSuiteBStep(int step) throws CertPathValidatorException {
    // Step 0 runs the level, certificate and public key checks and stops at the first that returns
    // false. Step 1 runs only the certificate check. Every other step passes.
    if (step == 0) {
      try {
        DecodedCertificate cert = toSuiteBCertificate(currentCertificate);
        return (
            SuiteBChecks.checkCertificateForLevel(cert, suiteBLevel) &&
            SuiteBChecks.checkCertificate(cert) &&
            SuiteBChecks.checkPublicKey(
                cert.getPublicKey(),
                suiteBLevel));
      } catch (InvalidKeyException e) {
        // An InvalidKeyException from the key check is reported as an unsupported public key type.
        throw new CertPathValidatorException("Unsupported PublicKey object: " +
                                             "must be instance of java.security.ECPublicKey", 
                                             e);
      }
    } else if (step == 1) {
      return SuiteBChecks.checkCertificate(toSuiteBCertificate(currentCertificate));
    }

    return true;
  }
}
