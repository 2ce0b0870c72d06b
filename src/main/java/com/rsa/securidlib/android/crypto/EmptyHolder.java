/*
 * Holds no state; its public constructor does nothing.
 */
package com.rsa.securidlib.android.crypto;

public class EmptyHolder {
	
	public EmptyHolder() {
	}	
}
