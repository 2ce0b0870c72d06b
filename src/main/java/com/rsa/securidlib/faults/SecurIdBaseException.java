/*
 * Base checked exception for these faults, built with or without a message.
 */
package com.rsa.securidlib.faults;

public class SecurIdBaseException extends Exception {
	public SecurIdBaseException() {
		super();
	}
	
	public SecurIdBaseException(String message) {
		super(message);
	}
}
