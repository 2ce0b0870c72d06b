package com.rsa.cryptoj.cms;

/**
 * Holds one check outcome; every field is final and set only by the constructor.
 */
class OcspStatusResult {
	//The status can have one of three values:
	//0 for good status, 1 for revoked status and 2 for unknown status
	final int status;
	//The cause for failing the check
	final String message;
	final AlgorithmOid registry;

	OcspStatusResult(int status, String message, AlgorithmOid registry) {
		this.status = status;
		this.message = message;
		this.registry = registry;
	}
}
