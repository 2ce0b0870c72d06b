package com.rsa.securidlib.android.crypto;

/**
 * Cipher modes for {@link AesCipher}.
 */
public enum CipherMode {
	/**
	 * CBC and CTR use the fixed IV in AesCipher. ECB uses no IV.
	 */
	CBC,
    CTR,
    ECB
    
}
