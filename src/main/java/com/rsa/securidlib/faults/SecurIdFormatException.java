package com.rsa.securidlib.faults;

/**
 * Subclass of SecurIdBaseException whose only constructor requires a message string.
 */
public class SecurIdFormatException extends SecurIdBaseException {
	public SecurIdFormatException(String message) {
		super(message);
	}
}
