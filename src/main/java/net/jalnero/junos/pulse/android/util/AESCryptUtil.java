package net.jalnero.junos.pulse.android.util;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptUtil {
	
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
	 * @param iv - the 12-byte GCM nonce, new for every encryption
	 * @return 
	 */
	public static Cipher initializeCipher(String key, int opmode, byte[] iv) {
		Cipher cipher = null;
		try {
			Key secKey = new SecretKeySpec(key.getBytes(), "AES");
			cipher = Cipher.getInstance("AES/GCM/NoPadding");  
			cipher.init(opmode, secKey, new GCMParameterSpec(128, iv));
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
		try {
			String decryptedString = null;
			if (strToDecrypt != null) {
				byte[] decodedData = Base64.decode(strToDecrypt);
				if (decodedData != null) {
					Cipher cipher = initializeCipher(key, Cipher.DECRYPT_MODE, Arrays.copyOf(decodedData, 12));
					if (cipher != null) {
						byte[] decryptedData = cipher.doFinal(decodedData, 12, decodedData.length - 12);
						if (decryptedData != null) {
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
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = initializeCipher(key, Cipher.ENCRYPT_MODE, iv);
				if (cipher != null) {
					byte[] encryptedData = cipher.doFinal(strToEncrypt.getBytes());
					byte[] ivAndData = Arrays.copyOf(iv, iv.length + encryptedData.length);
					System.arraycopy(encryptedData, 0, ivAndData, iv.length, encryptedData.length);
					encryptedString = Base64.encode(ivAndData);
				}
			}
			return encryptedString;
		} catch (Exception ex) {
			Log.e("SecurityShield", ex.getMessage());
		}
		return null;
	}

	
}
