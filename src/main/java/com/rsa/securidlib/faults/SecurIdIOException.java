package com.rsa.securidlib.faults;

/**
 * Subclass of SecurIdBaseException whose only constructor requires a message string.
 */
public class SecurIdIOException extends SecurIdBaseException {
	public SecurIdIOException(String message) {
		super(message);
	}
}
