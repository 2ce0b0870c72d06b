package com.rsa.securidlib.android.crypto;

/**
 * Padding modes for {@link AesCipher}.
 */
public enum PaddingMode {
	/**
	 * The names are used verbatim in the AES transformation string.
	 */
	NoPadding,
    PKCS5Padding
}
