/*
 * Exposes X.509 v1 path validation as a CertPathValidatorSpi, delegating each call to a new
 * X509V1PathValidator built from the stored context and trust list.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.util.List;

public class X509V1CertPathValidator extends CertPathValidatorSpi {
	private final FipsContextState params;
	private final List<DeviceType> trustList;

	public X509V1CertPathValidator(
		FipsContextState params,
		List<DeviceType> trustList) {

		this.params = params;
		this.trustList = trustList;
	}

	@Override
	public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters parameters)
		throws InvalidAlgorithmParameterException, CertPathValidatorException {

		// Creating a new validator per call keeps the per-path state that X509V1PathValidator
		// holds in fields from carrying over between calls.
		return new X509V1PathValidator(params, trustList).validate(path, parameters);
	}

}
