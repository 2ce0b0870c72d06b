/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived from a password with
 * PBKDF2 (HMAC-SHA1) and a salt. An instance built with generate true holds a random 32-byte salt
 * and a 16-byte IV, and getEncryptedData uses both. Callers must store the ciphertext along with
 * getRandomIvEncoded and getSaltSecretEncoded, then pass all three back to getDecryptedData. Bytes
 * move as ISO-8859-1 strings, which map each byte to one char and back.
 */
package net.jalnero.junos.pulse.android.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureKeyDerivation {
	private byte[] mSaltSecret;
	private byte[] mRandomIV;
	private static final int IV_SIZE = 16;
	private static final int KEY_SIZE = 32;
	
	/**
	 * With generate false the salt and IV stay null, so such an instance is only fit for
	 * getDecryptedData, which takes both as arguments.
	 */
	public SecureKeyDerivation(boolean generate) {
		if (generate) {
			setSaltSecret(generateSalt());
			setRandomIV(generateIv());
		}
	}
	
	private void createRandomKey(byte[] aValue)
	{
	       SecureRandom random = new SecureRandom();
	       random.nextBytes(aValue);
	}
	
	private static byte[] decryptData(byte[] encryptedData, byte[] ivBytes, SecretKey secretKey){
		return encryptOrDecrypt(encryptedData, secretKey, ivBytes, false);
	 }
	
	private SecretKey deriveKeySecurely(String password, int keySizeBytes, byte[] salt){
		char[] passwordChars = password.toCharArray();
		// The key length is given in bits, so the 32 bytes passed by callers become 256 bits,
		// giving an AES-256 key, with 100 iterations.
		PBEKeySpec spec = new PBEKeySpec(passwordChars, salt, 100, keySizeBytes * 8);
		try{
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] keyBytes = keyFactory.generateSecret(spec).getEncoded();
			return new SecretKeySpec(keyBytes, "AES");
		}
		catch(Exception e){
			throw new RuntimeException("Key derivation failed! ", e);
		}
   }
	
	private static byte[] encryptData(byte[] rawData, byte[] ivBytes, SecretKey secretKey){
		return encryptOrDecrypt(rawData, secretKey, ivBytes, true);
	}
	
	private static byte[] encryptOrDecrypt(byte[] src, SecretKey secretKey, byte[] ivBytes, boolean isEncrpytion){
		
		try{
			// Padding fills whole 16-byte blocks, so 5 plaintext bytes give 16 ciphertext bytes
			// and 16 give 32.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
			
			cipher.init(isEncrpytion? Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			return cipher.doFinal(src);
		} catch (GeneralSecurityException e) {
			// A wrong password or salt can show up here as a padding failure, wrapped in this
			// unchecked exception.
			throw new RuntimeException("This is unconceivable! " + (isEncrpytion?"Encryption failed":"Decryption failed"), e);
		}
	}

	/**
	 * Characters above U+00FF in the input cannot be mapped and are replaced by '?'.
	 */
	private byte[] getEncodedBytes(String encodedString)
	{
                   //we are converting bytes to plain text using ISO8859 so we have to use the same back again to get the bytes.
                   return encodedString.getBytes(StandardCharsets.ISO_8859_1);
	}
	
	private String getEncodedString(byte[] rawBytes)
	{
		return new String(rawBytes, StandardCharsets.ISO_8859_1);
	}
	
	private byte[] getRandomIV()
	{
		return mRandomIV;
	}
	
	private byte[] getSaltSecret()
	{
		return mSaltSecret;
	}
	
	private byte[] generateIv(){
		byte[] randomIV = new byte[IV_SIZE];
		createRandomKey(randomIV);
		return randomIV;
	}
	
	private byte[] generateSalt(){
		
		// The salt length reuses KEY_SIZE, so it is 32 bytes.
		byte[] key = new byte[KEY_SIZE];
		createRandomKey(key);
		return key;
	}
	
	private void setRandomIV(byte[] iv)
	{
		mRandomIV = iv;
	}
	
	private void setSaltSecret(byte[] key)
	{
		mSaltSecret = key;
	}
	
	public void clear()
	{
		setRandomIV(null);
		setSaltSecret(null);
	}
	
	public String getDecryptedData(String password, String encryptedData, String randomIVEncoded, String saltEncoded){
		
		// The password, salt and IV must match those used when encrypting.
		SecretKey secretKey = deriveKeySecurely(password, KEY_SIZE , getEncodedBytes(saltEncoded));
		byte[] decryptedData = decryptData(getEncodedBytes(encryptedData), getEncodedBytes(randomIVEncoded), secretKey);
		
		return getEncodedString(decryptedData);
	}
	
	public String getEncryptedData(String password, String originalData){
		
		SecretKey secretKey = deriveKeySecurely(password, KEY_SIZE, getSaltSecret());
		byte[] encryptedData = encryptData(getEncodedBytes(originalData), getRandomIV(), secretKey);
		return getEncodedString(encryptedData);
	}
	
	public String getRandomIvEncoded()
	{
		return getEncodedString(mRandomIV);
	}
	
	public String getSaltSecretEncoded()
	{
		return getEncodedString(mSaltSecret);
	}
}
