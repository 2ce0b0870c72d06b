/*
 * CRL validator that runs the shared issuer profile check and then the critical extension check.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

public final class StrictCrlValidator extends CrlValidator {
   @Override
   public String getDescription() {
      return "X.509-Strict";
   }

   @Override
   public void validate(IssuerInformation ii, CRLCreationParameterSpec parameterspec, Asn1Node2 asn1node2)
         throws CRLCreationException {
      // Runs the issuer profile check before the critical extension check; an exception from the
      // first stops the second.
      CrlValidator.checkIssuerProfile(ii, parameterspec, asn1node2);
      CrlValidator.checkCriticalExtensions(parameterspec);
   }
}
