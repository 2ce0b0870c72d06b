/*
 * Certificate validator for strict mode. It forbids any compliance adjustment, then runs the
 * shared subject/issuer, extension, compliance-extension and critical-extension checks.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;

public final class StrictCertificateValidator extends CertificateValidator {
   @Override
   public String describe() {
      return "X.509 Strict";
   }

   @Override
   public void validate(IssuerInformation ii, CertCreationParameterSpec ccps, CertComplianceAdjustment cca,
         Asn1Node2 asn1node2)
         throws CertCreationException {
      // The adjustment check runs first. With it empty, the four checks follow in order, and the
      // first to throw CertCreationException stops validation.
      if(!cca.isEmpty()) {
         throw new CertCreationException("Certificate compliance adjustments not allowed in strict mode");
      }
      CertificateValidator.validateSubjectAndIssuer(ccps, ii);
      CertificateValidator.validateExtensions(ccps, ii, asn1node2);
      CertificateValidator.validateComplianceExtensions(ccps, ccps.getExtensions(), cca.getChangeItems());
      CertificateValidator.validateCriticalExtensions(ccps);
   }
}
