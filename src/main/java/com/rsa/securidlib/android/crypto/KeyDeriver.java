package com.rsa.securidlib.android.crypto;

/**
 * <p>Implementations of {@link KeyDeriver} derive a key from a device identifier.
 * </p>
 * <p>Used in {@link CryptoService}</p>
 */
public interface KeyDeriver {
	
	/**
	 * returns a derived key
	 * @param seed used to perform key derivation
	 * @return byte buffer containing key
	 */
	byte[] deriveKey(String seed);

}
