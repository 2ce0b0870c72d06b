package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * A Suite B specific CRL validator.
 */
public final class SuiteBCrlValidator extends CrlValidator {

  @Override
  public String describe() {
    return "X.509-SuiteB";
  }

  /**
   * A method for validating the input against Suite B compliance
   *
   * @param info
   *          details about the CRL's issuer
   * @param spec
   *          the CRL to be checked for Suite B conformance
   * @param instances
   *          the ASN.1 node passed on to the common checks
   */
  @Override
  public void validate(
      IssuerInformation info,
      CRLCreationParameterSpec spec, 
      Asn1Node2 instances)
      throws CRLCreationException {
    // The common checks run first, so a CRL that fails them never reaches the Suite B issuer and
    // extension checks.
    validateCommon(info,spec,instances);
    checkIssuerAndKey(info, spec);
    validateCriticalExtensions(spec);
  }

  /**
   * Requires the issuer certificate to be present; unlike certificate creation there is no
   * self-signed fallback to the subject key here.
   */
  static void checkIssuerAndKey(
      IssuerInformation issuerInfo, 
      CRLCreationParameterSpec spec) 
          throws CRLCreationException {

    AlgorithmOid signatureId = AlgorithmOids.fromName(
        issuerInfo.getSignatureAlgorithm());
    X509Certificate issuerCert = issuerInfo.getIssuerCertificate();
    if(issuerCert == null){
      throw new CRLCreationException(
          "IssuerInformation does not contain the ca certificate.");
    }
    PublicKey key = issuerCert.getPublicKey();
    // The signature algorithm named by the issuer must match the CA certificate's public key.
    if(!SuiteBKeyChecks.matches(signatureId, key)){
      throw new CRLCreationException(
          "Invalid signature algorithm or CA key for Suite B");
    }
    //Check the authority Key identifier
    if(spec.getExtensions().getCriticalExtOIDS().contains(
      ObjectID.AUTH_KEY_ID_EXTN)){
          throw new CRLCreationException(
            "Authority Key Identifier MUST be a non-critical extension");
    }
  }
}
