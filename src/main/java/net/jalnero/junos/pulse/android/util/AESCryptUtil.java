package net.jalnero.junos.pulse.android.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptUtil {
	
	/**
	 * Returns a new 128-bit AES key as hex text, or null after logging if generation fails.
	 */
	public static String createAESKey() {
		String aesKey = null;
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
	        keyGen.init(128);
	        SecretKey key = keyGen.generateKey();
	        aesKey = SMUtility.toHexString(key.getEncoded());
		} catch (Exception ex) {
			Log.e("SecurityShield", ex.getMessage());
		}
		return aesKey;
	}
	
	/**
	 * Initialize a cipher for encryption or decryption
	 * @param key
	 * @param opmode
	 * @return 
	 */
	public static Cipher initializeCipher(String key, int opmode) {
		Cipher cipher = null;
		try {
			// The key bytes are the string's bytes in the platform charset, not decoded hex. Their
			// length must be a valid AES key size, so a 32-character hex key gives a 32-byte key.
			// Any other invalid length makes init fail, and null is returned.
			Key secKey = new SecretKeySpec(key.getBytes(), "AES");
			cipher = Cipher.getInstance("AES");  
			cipher.init(opmode, secKey);
		} catch (Exception ex) {
			Log.e("SecurityShield", ex.getMessage());
			cipher = null;
		}
		return cipher; 
	} 	
	
	/**
	 * Uses AES algorithm to decrypt a base64 encoded string, returning the resulting plain text string
	 * @param key - the encryption key
	 * @param strToDecrypt - String to decrypt 
	 * @return decryptedstring - null if error
	 **/
	public static  String decrypt(String key, String strToDecrypt) {
		// Null input, a key that fails to initialize, bad Base64 or a failed decryption all give
		// null.
		try {
			String decryptedString = null;
			if (strToDecrypt != null) {
				Cipher cipher = initializeCipher(key, Cipher.DECRYPT_MODE);
				if (cipher != null) {
					byte[] decodedData = Base64.decode(strToDecrypt);
					if (decodedData != null) {
						byte[] decryptedData = cipher.doFinal(decodedData);
						if (decryptedData != null) {
							// The bytes are read in the platform charset, matching getBytes in
							// encrypt.
							decryptedString = new String(decryptedData);
						}
					}
				}
			}
			return decryptedString;
		} catch (Exception ex) {
			Log.e("SecurityShield", ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Uses AES algorithm to encrypt a string, returning the base64 encoded result
	 * @param key - the encryption key
	 * @param strToEncrypt - String to encrypt 
	 * @return base64 encoded encrypted string - null if error
	 **/
	public static String encrypt(String key, String strToEncrypt) {
		try {
			String encryptedString = null;
			if (strToEncrypt != null) {
				Cipher cipher = initializeCipher(key, Cipher.ENCRYPT_MODE);
				if (cipher != null) {
					// Null input or a key that fails to initialize gives null; otherwise the
					// result is Base64 of the cipher bytes.
					byte[] encryptedData = cipher.doFinal(strToEncrypt.getBytes());
					encryptedString = Base64.encode(encryptedData);
				}
			}
			return encryptedString;
		} catch (Exception ex) {
			Log.e("SecurityShield", ex.getMessage());
		}
		return null;
	}

	
}
