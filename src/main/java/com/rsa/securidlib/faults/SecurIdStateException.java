package com.rsa.securidlib.faults;

/**
 * Subclass of SecurIdBaseException, built with or without a message string.
 */
public class SecurIdStateException extends SecurIdBaseException {
	public SecurIdStateException() {
		super();
	}
	
	public SecurIdStateException(String message) {
		super(message);
	}
}
