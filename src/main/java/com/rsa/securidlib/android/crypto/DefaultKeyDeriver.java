package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.Digest;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Locale;

/**
 * <p>Default implementation of {@link KeyDeriver}: derives a key from a device identifier
 * by digesting it three times.
 * </p>
 * <p>Used in {@link CryptoService}</p>
 */
public class DefaultKeyDeriver implements KeyDeriver {

	/**
	 * With S as the uppercased seed bytes, the key is H(S || H(S || H(S))). Ids that differ only
	 * in case give the same key.
	 */
	@Override
	public byte[] deriveKey(String seed) {
		// create the buffer
		StringBuffer id = new StringBuffer();				
		// append our seed
		id.append( seed.toUpperCase(Locale.ENGLISH)  );
		// Get new Digest Object
		Digest md = new Digest();		
		// update with ID String	
		byte[] interimSeed = id.toString().getBytes();		
		// digest bytes 1 st time
		byte[] firstDigest = md.digest(interimSeed);
		// now append the newly digested firstDigest to interimSeed
		byte[] toBeDigested1 = new byte[interimSeed.length+firstDigest.length];
		System.arraycopy(interimSeed, 0, toBeDigested1, 0, interimSeed.length);		
		System.arraycopy(firstDigest, 0, toBeDigested1, interimSeed.length, firstDigest.length);		
		// digest bytes 2 nd time		
		byte[] secondDigest = md.digest(toBeDigested1);
		// now append the newly digested secondDigest to interimSeed
		byte[] toBeDigested2 = new byte[interimSeed.length+secondDigest.length];
		System.arraycopy(interimSeed, 0, toBeDigested2, 0, interimSeed.length);		
		System.arraycopy(secondDigest, 0, toBeDigested2, interimSeed.length, secondDigest.length);
		// digest bytes 3 rd time
		byte[] thirdDigest = md.digest(toBeDigested2);

		// Now we may wipe internal buffers, except for the last which is returned
		try {
			// Wipe failures are ignored, so the key is still returned.
			SecureBuffer.wipe(interimSeed); 
			SecureBuffer.wipe(firstDigest);
			SecureBuffer.wipe(toBeDigested1);
			SecureBuffer.wipe(secondDigest);
			SecureBuffer.wipe(toBeDigested2);			
		} catch (SecurIDLibException sdle) {
			// ignore
		}

		return thirdDigest;
	}
}
