/*
 * Checked exception for connection errors, built either from a message or from a wrapped cause.
 */
package net.jalnero.junos.pulse.android.exception;

public class JunosConnectionException extends Exception{
	
	private static final long serialVersionUID = -8632943860282991135L;
	
	public JunosConnectionException(String message) {
		super(message);
	}
		
	public JunosConnectionException(Throwable cause) {
		super(cause);
	}

}
