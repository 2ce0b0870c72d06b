package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Provides a HMAC SHA256 implementation. Wraps javax.crypto.Mac from the JsafeJCE provider.
 * </p>
 */
public class HmacSha256 {

	private Mac mac;
	private SecretKeySpec keySpec;

	/**
	 * Fails at construction if the key or the provider cannot be used, so update and doFinal work
	 * on an initialised Mac.
	 */
	public HmacSha256(byte[] rawKey) throws CryptoInitializationException {
		String hmacAlgorithm = "HmacSHA256";
		initMac(rawKey, hmacAlgorithm);
	}

	/**
	 * Null and empty keys are rejected before the provider is queried.
	 */
	private void initMac(byte[] rawKey, String hmacAlgorithm) throws CryptoInitializationException {
		if (rawKey == null || hmacAlgorithm == null) {
			throw new CryptoInitializationException();
		} else if (rawKey.length == 0) {
			throw new CryptoInitializationException();
		} else {
			// Get the Mac from the JsafeJCE provider.
			try {
				mac = Mac.getInstance(hmacAlgorithm, "JsafeJCE");
			} catch (NoSuchAlgorithmException e1) {
				throw new CryptoInitializationException();
			} catch (NoSuchProviderException e) {
				throw new CryptoInitializationException();
			}				
			// Validate the could construct a Secret Key Spec object
			try {
				keySpec = new SecretKeySpec(rawKey, hmacAlgorithm);				
			} catch (IllegalArgumentException e) {
				throw new CryptoInitializationException();
			}
			// Ensure we can initialize the new Mac with our Key Spec
			try {
				mac.init(keySpec);		
			} catch (Exception e) {
				throw new CryptoInitializationException();
			}
		}
	}

	/**
	 * Null data is rejected. A Mac state error is reported as an initialisation failure.
	 */
	public void update(byte[] data) throws CryptoInitializationException, InvalidParameterException {
		if (data == null) {
			throw new InvalidParameterException();
		}
		try {
			mac.update(data);			
		} catch (IllegalStateException e) {
			throw new CryptoInitializationException();
		}
	}

	/**
	 * Returns the HMAC of all the data passed to update. The Mac is reset and can be used again
	 * with the same key.
	 */
	public byte[] doFinal() throws CryptoInitializationException {
		try {
			return mac.doFinal();			
		} catch (IllegalStateException e) {
			throw new CryptoInitializationException();
		}
	}
	
}
