/*
 * Certificate validator whose validate applies only the shared subject and issuer check; describe
 * returns its display label.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;

public final class NoValidationCertificateValidator extends CertificateValidator {
   @Override
   public String describe() {
      return "X.509 No Validation";
   }

   /**
    * The compliance adjustment and the encoded certificate node are not read, so any adjustment is
    * accepted.
    */
   @Override
   public void validate(IssuerInformation ii, CertCreationParameterSpec ccps, CertComplianceAdjustment cca,
         Asn1Node2 asn1node2)
         throws CertCreationException {
      // Only the subject and issuer are checked.
      CertificateValidator.validateSubjectAndIssuer(ccps, ii);
   }
}
