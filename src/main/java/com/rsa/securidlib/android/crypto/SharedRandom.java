package com.rsa.securidlib.android.crypto;

import com.rsa.util.exceptions.RandomException;
import com.rsa.util.random.RandomSource;

import java.security.SecureRandom;

/**
 * <p>Fills buffers with random bytes.
 * Wraps java.security.SecureRandom.</p>
 * <p>Used in {@link CryptoService}</p>
 */
public class SharedRandom implements RandomSource {

	// create a private static instance of this object
	private static SharedRandom instance;

	// declare a private constructor so users do not create new instances via the no-arg constructor
	private SharedRandom() {
		// do nothing
	}

	// provide a getter for this instance object
	public static synchronized SharedRandom getInstance() {
		// synchronized so that concurrent first calls share a single instance.
		if (instance == null) {
			instance = new SharedRandom();
		}
		return instance;
	}

	@Override
	public void fillRandom(byte[] oData) throws RandomException {
		// return on null input...
		if (oData == null || oData.length == 0) { 
			// Null and empty buffers return without error.
			return;
		}
		try {
			// A new generator is created on each call. Any failure becomes RandomException.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");			
			sr.nextBytes(oData);
		} catch (Exception oex) {
			throw new RandomException();
		}
	}	
}
