/*
 * CRL validator whose validate accepts every input without checking anything.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

public final class NoValidationCrlValidator extends CrlValidator {
   @Override
   public String getDescription() {
      return "X.509-NoValidation";
   }
   
   /**
    * The body is empty: nothing is inspected and no exception is thrown.
    */
   @Override
   public void validate(IssuerInformation ii, CRLCreationParameterSpec parameterspec, Asn1Node2 asn1node2) {

   }
}
