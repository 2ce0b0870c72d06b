package com.rsa.securidlib.crypto2;

import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Utility class for storing sensitive data.
 * <p>
 *  It serves as a container to store encrypted data in memory.
 *  The data is encrypted with a random 144 byte seed; only an encrypted
 *  copy of that seed is kept, encrypted with a key created from a random
 *  salt.<p>
 *  Wiped memory is zeroed, overwritten with the value 0xFF and then
 *  passed to the crypto engine.<p>
 *  An instance of this class cannot be extended. 
 */
public final class SecureBuffer { 
       
	/** Our master engine to handle all cryptography operation. **/
	private static CryptoEngine cipher;		
		
	/** We keep a copy of the random seed encrypted **/
	private byte[] wrappedKey;
	/** Random salt used to create the key for the seed. **/
	private byte[] salt;
	/** Contains the encrypted data. **/
	private byte[] encryptedData;
	/** Length of the plain data. **/
	private int dataLength = 0;
        
	/**
	 * Construct an instance with data to be encrypted.
	 * @throws EncryptFailException
	 * @throws InvalidParameterException
	 */
	public SecureBuffer(byte[] dataToEncrypt) 
		throws EncryptFailException, InvalidParameterException {
		initialize(dataToEncrypt);
	}
	
	/**
	 * Encrypts the plain data.
	 * @param plainData
	 * @throws EncryptFailException
	 * @throws InvalidParameterException
	 */
	private void encryptData(byte[] plainData)
        throws EncryptFailException, InvalidParameterException {
		if ( (cipher != null) && (plainData != null) ) {
			byte[] aKey = null;
			try {
				aKey = this.deriveKey();
				encryptedData = cipher.encrypt(plainData, aKey);
			}
		    catch (DecryptFailException e) {
		        throw new EncryptFailException();
			}
			finally {
				wipe(aKey);
			}
		}
	}
	
	/**
	 * @param dataToEncrypt
	 * @throws EncryptFailException
	 * @throws InvalidParameterException
	 */
	private void initialize(byte[] dataToEncrypt)
        throws EncryptFailException, InvalidParameterException {
		// The engine is static and shared by every instance; it is fetched once on first
		// construction.
		if (cipher == null) {
			cipher = CryptoEngine.getInstance();
		}
		if (dataToEncrypt != null) {
			// Length is recorded before encryption, so it holds even if encryption is skipped
			// because the engine is null.
			this.dataLength = dataToEncrypt.length; 
			this.encryptData(dataToEncrypt);
		}
	}
        
	/**
	 * Overwrite each byte of an array with 0xFF
	 */
	private static void fillWithOnes(byte[] data) {
		if (data != null) {
			int i = data.length; 
			while (i-- > 0) {
				data[i] = (byte)0xff;
			}
		}
	}
        
    /**
	 * Returns the random seed used as the data key. On first use the seed
	 * and the salt are generated and an encrypted copy of the seed is kept;
	 * afterwards the seed is decrypted from that copy.
	 */
    private byte[] deriveKey()
            throws DecryptFailException, EncryptFailException,
            InvalidParameterException {
        byte[] aSeed = null;
        // The first call creates the salt and seed; later calls must reuse them, or data encrypted
        // earlier can no longer be decrypted.
        if (wrappedKey == null) {
            if (cipher != null) {
                // If we didn't keep an encrypted copy around, then generate a new one
                salt = new byte[this.getSaltLength()];
                cipher.fillRandom(salt);
                // The plain seed is returned to the caller and not wiped in this method.
                aSeed = new byte[144]; 
                cipher.fillRandom(aSeed);
                // Save an encrypted copy for our next request
                wrappedKey = cipher.encrypt(aSeed, cipher.createKey(salt));
            }
        }
        else {
            // Decrypting temp seed with salt value
            aSeed = cipher.decrypt(wrappedKey, cipher.createKey(salt));
        }
        // Returns null when no engine is available and no seed exists yet.
        return aSeed;
    }
        
	/**
	 * Overwrite all the byte of an array with 0x00
	 * @param data the array to be overwritten with zero.
	 */
	private static void clearArray(byte[] data) {
		if (data != null) {
			int i = data.length; 
			while (i-- > 0) {
				data[i] = (byte)0x00;
			}
		}
	}
        
	/**
	 * Decrypts the previously encrypted data.
	 * @return the clear data.
	 * @throws DecryptFailException
	 * @throws InvalidParameterException
	 */
	private byte[] decryptData() 
		throws DecryptFailException, InvalidParameterException {
		byte[] resultData;
		try {
			// Returns null when nothing was encrypted, for example when constructed with null
			// data.
			byte[] aKey = null;
			try {
				resultData = 
	        		(encryptedData == null || cipher == null) ? 
						null : cipher.decrypt(encryptedData, aKey = this.deriveKey());
			}
			finally {
				wipe(aKey);
			}
		}
	    catch (EncryptFailException e) {
	        throw new DecryptFailException();
		}
		return resultData;
	}
	
	/**
	 * Fills input byte array with 0x00 and then with 0xFF, then
	 * scrubs it a third time through the crypto engine.
	 */
	public static void wipe(byte[] secretData) throws EncryptFailException {
		// Three overwrites in order: zeros, then 0xFF, then random bytes from the engine; null
		// input is ignored.
		clearArray(secretData);
        fillWithOnes(secretData);
        scrubWithCipher(secretData);
	}
        
	/**
	 * @return the salt length in bytes.
	 */
	private int getSaltLength() {
		// Fixed salt size; changing it only affects salts created after the change, since existing
		// salts are kept as they are.
		return 401;
	}
        
	/**
	 * Scrub a useless data through the crypto engine.
	 * @param uselessData the data to be scrubbed
	 */
	private static void scrubWithCipher(byte[] uselessData)throws EncryptFailException {
		if (uselessData != null && cipher != null) {
			cipher.fillRandom(uselessData);
		}
	}
        
	/**
	 * Clears all the secrets in memory, it would be needed to recreate
	 * a new instance if more encryption is needed.
	 * @throws EncryptFailException
	 */
	public void destroy() 
		throws EncryptFailException {
		// After this, getPlainData returns null, and the next deriveKey call creates a new seed
		// and salt.
		wipe(encryptedData);
		wipe(wrappedKey);
		encryptedData = null;
		wrappedKey = null;
	}
	
	/**
	 * @return the clear data stored in this instance.
	 * @throws DecryptFailException
	 * @throws InvalidParameterException
	 */
	public byte[] getPlainData() 
	throws DecryptFailException, InvalidParameterException {
		return this.decryptData();
	}
}
