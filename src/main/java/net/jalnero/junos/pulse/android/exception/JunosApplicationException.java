/*
 * Checked exception for application errors, built either from a message or from a wrapped cause.
 */
package net.jalnero.junos.pulse.android.exception;

public class JunosApplicationException extends Exception {

	private static final long serialVersionUID = -8632943860282991135L;
	
	public JunosApplicationException(String message) {
		super(message);
	}
		
	public JunosApplicationException(Throwable cause) {
		super(cause);
	}
	
}
