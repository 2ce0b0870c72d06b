package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.X509ExtensionSpec;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.List;
import java.util.Map;

/**
 * A Suite B specific certificate validator.
 */
public final class SuiteBCertificateValidator extends CertificateValidator {

  @Override
  public String describe() {
    return "X.509-SuiteB";
  }

  /**
   * A method for validating the input against Suite B compliance
   * 
   * @param issuerInfo
   *          the information about the issuer of the input value
   * @param certSpec
   *          the cert to be checked for Suited B compliance
   * @param certAdj
   *          the compliance adjustments to allow non complaint increments
   * @param instances
   *          the ASN.1 node passed on to the extension checks
   */
  @Override
  public void validate(
      IssuerInformation issuerInfo, 
      CertCreationParameterSpec certSpec, 
      CertComplianceAdjustment certAdj,
      Asn1Node2 instances)
      throws CertCreationException {
    
    // Any compliance adjustment rejects the certificate outright, so Suite B output cannot be
    // loosened by the caller.
    if(!certAdj.isEmpty()){
      throw new CertCreationException(
        "Certificate compliance adjustments not allowed in Suite B mode");
    }
    // Checked before the other steps because they read the extension spec without null checks.
    if(certSpec.getExtensions() == null){
      throw new CertCreationException(
          "Extensions are required for certificates in Suite B mode");
    }
    
    validateSubjectAndIssuer(certSpec, issuerInfo);
    checkIssuerCompliance(issuerInfo, certSpec);
    validateExtensions(certSpec,issuerInfo,instances);
    validateComplianceExtensions(certSpec,certSpec.getExtensions(),
          certAdj.getChangeItems());
    validateCriticalExtensions(certSpec);
  }

  /**
   * Checks the issuer details to see whether they are compliant with the
   * requirements of Suite B. For a self signed certificate IssuerInfo may not
   * contain the CA certificate.
   * 
   * @param issuerInfo
   *          the issuer details
   * @param certSpec
   *          the deltas to be added to the certificate version
   */
  static void checkIssuerCompliance(
      IssuerInformation issuerInfo, 
      CertCreationParameterSpec certSpec) 
          throws CertCreationException {

    AlgorithmOid signatureId = AlgorithmOids.fromName(
        issuerInfo.getSignatureAlgorithm());
    
    X509Certificate issuerCert = issuerInfo.getIssuerCertificate();
    //It is possible to have a Certificate Validation without
    //specifiying the issuer certificate (self-signing)
    PublicKey key;
    // With no issuer certificate the subject key stands in as the signing key, which treats the
    // request as self-signed.
    if(null != issuerCert){
      key = issuerCert.getPublicKey();
    }else{
      key = certSpec.getSubjectPublicKey();
    }

    if(!checkSignatureAlgorithm(signatureId,key)){
      throw new CertCreationException(
          "Invalid signature algorithm for Suite B");
    }
    // The curve is checked on the subject key, not the issuer key chosen above.
    if(!checkCurves(certSpec.getSubjectPublicKey())){
      throw new CertCreationException(
          "Invalid curves for Suite B");
    }
    // A null issuer private key skips this check; see checkKeyStrength.
    if(!checkKeyStrength(certSpec.getSubjectPublicKey(), 
                         issuerInfo.getIssuerPrivateKey())){
      throw new CertCreationException(
      "Certificate issuer's key has to be of comparable strength " +
      "of the subject in Suite B mode");
    }
    
    checkBasicConstraints(issuerInfo,certSpec);
  }

  /**
   * Checks that the certificate policies extension is present, non-critical
   * and without policy qualifiers.
   * 
   * @param extSpec
   *          the spec to be checked for conformance
   */
  static void checkCertificatePolicies(
      X509ExtensionSpec extSpec) throws CertCreationException {
    if(extSpec.getCriticalExtOIDS().contains(ObjectID.CERT_POLICIES_EXTN)){
      throw new CertCreationException(
          "Certificate policies extension should not be critical");
    }
    Map<ObjectID,List<PolicyQualifierInfo>> map = 
        extSpec.getCertificatePolicies();
    if(map == null){
      throw new CertCreationException(
          "Certificate policies extension MUST be present for Suite-B compliance");
    }
    // Any non-null qualifier list fails, even an empty one.
    for(List<PolicyQualifierInfo> v : map.values()){
      if(v != null){
        throw new CertCreationException(
            "Certificate policies extension should not contain policy qualifiers");
      }
    }
  }

  /**
   * Checks to see if the provided algorithm and key match
   * 
   * @param signatureOid
   *          the algorithm to be checked
   * @param key
   *          the key to be checked
   * @return true if the key-algo match otherwise false
   */
  static boolean checkSignatureAlgorithm(AlgorithmOid signatureOid, 
                                         PublicKey key) {
    return SuiteBKeyChecks.matches(signatureOid, key);
  }

  /**
   * Checks to see if the algorithm uses curve 1 or 2 for Suite B operation.
   * 
   * @param key
   *          the key to be checked
   * @return true if the curve is valid otherwise false
   */
  static boolean checkCurves(PublicKey key) {
    String keyAlgo = key.getAlgorithm();
    // The curve is read from the AlgorithmIdentifier parameters of the encoded key, so only a
    // named-curve OID can pass; explicit curve parameters fail the OID decode and return false.
    Asn1Node2 pkey = Asn1Builder.decode("SubjectPublicKeyInfo", key.getEncoded(), 0);
    AlgorithmIdentifier identifier = new AlgorithmIdentifier(pkey.get("algorithm"));
    byte[] parameters = identifier.getParameters();
    // Non-EC keys and EC keys without parameters are rejected.
    if("EC".equals(keyAlgo) && parameters != null){
      try {
        ObjectIdentifier oid = 
         (ObjectIdentifier)Asn1Builder.decode(
            Asn1TypeTags.OBJECT_IDENTIFIER, parameters, 0);
        return 
         oid.equals(AlgorithmOid.SUITE_B_CURVE_1.getObjectIdentifier())
         || oid.equals(AlgorithmOid.SUITE_B_CURVE_2.getObjectIdentifier());
      } catch (Asn1Exception e) {
        return false;
      }
    }else{
      return false;
    }
  }
  
  /**
   * Checks to see whether the subject key length is smaller or equal to the
   * issuer key length
   * @param subject
   *          the subject key to be checked
   * @param issuer
   *          the issuer key to be checked against
   * @return true if the subject key is equal or smaller than the issuer key
   */
  static boolean checkKeyStrength(PublicKey subject, 
                                  PrivateKey issuer) {
    boolean valid = true;
    if(issuer == null){
      //no need to check the key strength if you don't know the private key
      return true;
    }
    // A non-EC pair returns false even if the lengths would compare fine; only EC keys satisfy
    // Suite B here.
    if(subject instanceof ECPublicKey && issuer instanceof ECPrivateKey){
      BigInteger issuerKeyLen = ((ECPrivateKey)issuer).getParams().getOrder();
      BigInteger subjectKeyLen = ((ECPublicKey)subject).getParams().getOrder();
      // Strength is compared by group order; an issuer order smaller than the subject's fails,
      // equal or larger passes.
      if(issuerKeyLen.compareTo(subjectKeyLen) == -1){
        valid = false;
      }
    }else{
      return false;
    }
    return valid;
  }

  /**
   * Checks the key usage and basic constraints extensions. Additionally, for
   * a self-signed certificate it checks that the path len constraint is not
   * set.
   * 
   * @param certSpec
   *          the certificate to be checked
   */
  static void checkBasicConstraints(
      IssuerInformation issuerInfo,
      CertCreationParameterSpec certSpec) 
          throws CertCreationException {
    X509ExtensionSpec spec = certSpec.getExtensions();
    // check key usage
    checkKeyUsageCritical(spec);
    // A certificate whose subject equals the issuer name and that carries basic constraints is
    // treated as a root CA; getBasicConstraints returns -1 when the extension is absent.
    if(issuerInfo.getIssuerName().equals(certSpec.getSubject()) 
        && spec.getBasicConstraints() != -1){
      checkBasicConstraintsCritical(spec);
      checkCertSignUsage(spec);
      // Integer.MAX_VALUE is the value meaning no path length limit, so any other value counts as
      // a set constraint.
      if(spec.getBasicConstraints() != Integer.MAX_VALUE){
        throw new CertCreationException(
            "The path len constraint MUST not be set for a root CA");
      }
    }else{
      //subordinate CA or end entity, check bc critical etc..
      if(spec.getBasicConstraints() != -1){
        checkBasicConstraintsCritical(spec);
        checkCertSignUsage(spec);
      }else{
        checkDigitalSignatureUsage(spec);
      }
      // Certificate policies are required for subordinate CAs and end entities but not checked for
      // a root.
      checkCertificatePolicies(spec);
    }
  }

  static void checkDigitalSignatureUsage(X509ExtensionSpec spec) 
  throws CertCreationException {
    boolean[] keyUsage = spec.getKeyUsage();
    // Index 0 is digitalSignature and 4 is keyAgreement; at least one must be set, and a shorter
    // array fails.
    if(keyUsage == null || keyUsage.length < 5 
        ||  (!keyUsage[0] && !keyUsage[4])){
      throw new CertCreationException(
          "Key digital signature or key agreement bit must be present");
    }
  }

  static void checkCertSignUsage(X509ExtensionSpec spec) 
  throws CertCreationException {
    boolean[] keyUsage = spec.getKeyUsage();
    // Index 5 is keyCertSign and 6 is cRLSign; both are required, and an array shorter than 7
    // fails.
    if(keyUsage == null || keyUsage.length < 7 ||  !keyUsage[5] || !keyUsage[6]){
      throw new CertCreationException(
          "Key Cert Sign and CRL Sign bit MUST be set");
    }
  }
  
  static void checkBasicConstraintsCritical(X509ExtensionSpec spec)
  throws CertCreationException{
    if(!spec.getCriticalExtOIDS().contains(ObjectID.BASIC_CONSTRAINTS_EXTN)){
      throw new CertCreationException(
              "The basic constraints extension MUST be set as critical");
    }
  }
  
  static void checkKeyUsageCritical(X509ExtensionSpec spec)
  throws CertCreationException{
    if(!spec.getCriticalExtOIDS().contains(ObjectID.KEY_USAGE_EXTN)){
          throw new CertCreationException(
                  "The key usage extension MUST be set as critical");
    }
  }
}
