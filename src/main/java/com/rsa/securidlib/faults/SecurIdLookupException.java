package com.rsa.securidlib.faults;

/**
 * Subclass of SecurIdBaseException, built with or without a message string.
 */
public class SecurIdLookupException extends SecurIdBaseException {
	public SecurIdLookupException() {
		super();
	}
	
	public SecurIdLookupException(String message) {
		super(message);
	}
}
