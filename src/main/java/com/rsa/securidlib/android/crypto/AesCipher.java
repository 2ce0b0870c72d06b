package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Provides AES-128 encrypt and decrypt in the given cipher mode and padding.
 * Wraps javax.crypto.Cipher.
 * <p>Used in {@link CryptoService}</p>
 */
public class AesCipher {

	private final static byte[] DEFAULT_IV = { 40, -9, -98, -88, 127, 90, 87, -79, -125, 49, -52, -45, -32, -87, 7, 52 };

	private Cipher encryptCipher, decryptCipher;
	private AlgorithmParameterSpec paramSpec;
	private boolean usesIv;
	private String mode;
	private String padding;

	/**
	 * Chooses the transformation once. Nulls are rejected.
	 */
	public AesCipher(CipherMode cipherMode, PaddingMode paddingMode) throws InvalidParameterException {
		if (cipherMode == null || paddingMode == null) {
			throw new InvalidParameterException();
		}
		this.mode = cipherMode.toString();
		this.padding = paddingMode.toString();
		// special handling if we are in Cipher Block Chaining (CBC) or Counter (CTR) mode
		// we need an initialization vector in these cases...
		if (this.mode == CipherMode.CBC.toString() ||
				this.mode == CipherMode.CTR.toString()) {

			paramSpec = new IvParameterSpec(DEFAULT_IV);
			this.usesIv = true;
		}

		// For example, CBC with PKCS5Padding gives "AES/CBC/PKCS5Padding".
		String transformation = "AES/" + mode + "/" + padding;

		try {
			// Needs the JsafeJCE provider, which CryptoService installs first. Lookup failures
			// become InvalidParameterException.
			encryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
			decryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
		} catch (NoSuchPaddingException e) {
			throw new InvalidParameterException();
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidParameterException();
		} catch (NoSuchProviderException e) {
			throw new InvalidParameterException();
		}			
	}

	/**
	 * Both ciphers are re-initialised on every call with the given key. In CBC and CTR mode they
	 * always use the fixed DEFAULT_IV.
	 */
	private void initCiphers(SecretKeySpec keySpec) throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (this.usesIv) {
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);
		} else {
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
		}
	}
	
	public byte[] decrypt(byte[] ciphertext, byte[] secretkey) throws DecryptFailException, InvalidParameterException {
		// Validate arguments
		if ( (ciphertext == null) || (secretkey == null) || (ciphertext.length <= 0) || (secretkey.length <= 0)) {
			throw new InvalidParameterException();
		}
		// truncate the secret key to 16 bytes == 128 bits for AES
		byte[] tmpkey = new byte[16];
		// Only the first 16 bytes of the key are used, so keys that share those bytes behave the
		// same.
		System.arraycopy(secretkey, 0, tmpkey, 0, 16); 

		// Wrap with Exception handling to throw a DecryptFailException...
		try {	

			SecretKeySpec secretkeySpec = new SecretKeySpec(tmpkey, "AES");

			// get our ciphers ready to go (or fail faster since we use the ciphers once...)
			initCiphers(secretkeySpec);

			// get the size required for our plaintext
			byte[] tmpBuf = new byte[decryptCipher.getOutputSize(ciphertext.length)];


			// Decrypt our buffer...
			return decryptCipher.doFinal(ciphertext);
			
		} catch (GeneralSecurityException ex) {
			throw new DecryptFailException();
		} 			
	}

	/**
	 * @param plaintext -- block of bytes of data to be encrypted                         
	 * @param secretkey -- the secret key material (bytes) that we should use to encrypt the given block 
	 * @return Byte[] of ciphertext
	 * @throws InvalidParameterException if the plaintext or key is null, or the key is empty
	 * @throws EncryptFailException if the encryption fails
	 */
	public byte[] encrypt(byte[] plaintext, byte[] secretkey) throws EncryptFailException, InvalidParameterException {			
		// Validate arguments
		if ( (plaintext == null) || (secretkey == null) || (secretkey.length<=0)) {
			throw new InvalidParameterException();
		}	
		// truncate the secret key to 16 bytes == 128 bits for AES
		byte[] tmpkey = new byte[16];
		// Only the first 16 bytes of the key are used. An empty plaintext passes validation.
		System.arraycopy(secretkey, 0, tmpkey, 0, 16); 
		
		try {									
			//Use the input secret key material to generate a new key
			SecretKeySpec secretkeySpec = new SecretKeySpec(tmpkey, "AES");

			// get our ciphers ready to go (or fail faster since we use the ciphers once...)
			initCiphers(secretkeySpec);

			// get the size required for our ciphertext
			byte[] tmpBuf = new byte[encryptCipher.getOutputSize(plaintext.length)];

			// Encrypt our buffer...
			return encryptCipher.doFinal(plaintext);
		} catch (GeneralSecurityException ilee) {
			throw new EncryptFailException();
		}

	}
}
