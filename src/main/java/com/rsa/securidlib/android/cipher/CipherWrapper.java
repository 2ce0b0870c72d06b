/*
 * Exposes a shared random source and a shared nonce encryptor through the CryptoProvider2
 * interface; both are fetched once in the constructor from their getInstance methods. initialize
 * fills a buffer from the random source. encryptNonce hands the nonce, two BigNumber values and
 * that same random source to NonceEncryptor.
 */
package com.rsa.securidlib.android.cipher;

import com.rsa.crypto.math.BigNumber;
import com.rsa.ctkip.client.CryptoProvider2;
import com.rsa.engine.NonceEncryptor;
import com.rsa.securidlib.android.crypto.SharedRandom;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.util.exceptions.RandomException;

public class CipherWrapper implements CryptoProvider2 {
	
	private SharedRandom random;
	private NonceEncryptor nonceEncryptor;
	
	public CipherWrapper() {
		random = SharedRandom.getInstance();
		nonceEncryptor = NonceEncryptor.getInstance();
	}

	@Override
	public boolean isAvailable() {
		// Always returns true; nothing about the random source or encryptor is checked.
		return true;
	}

	@Override
	public void initialize(byte[] entropy) throws EncryptFailException {
		// Fills the caller's buffer (the client nonce) from the shared random; null or empty input
		// is ignored. A random-source failure is reported as EncryptFailException.
		if (entropy != null && entropy.length != 0) {
			try {
				random.fillRandom(entropy);
			} catch (RandomException exc) {
				throw new EncryptFailException();
			}
		}
	}

	@Override
	public byte[] encryptNonce(byte[] nonce, BigNumber token, BigNumber device)
			throws InvalidParameterException {
		// All three inputs must be non-null; the shared random source is passed into the
		// encryption along with them.
		if (nonce == null || token == null || device == null) {
			throw new InvalidParameterException();
		}
		return nonceEncryptor.encrypt(nonce, token, device, random);
	}
}
