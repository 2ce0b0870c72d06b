/*
 * Parses a CTF3 token string into raw bytes and exposes the plain header fields, plus, after
 * decryption, the fields of the decrypted block. The constructor normalizes and decodes the
 * string. Callers then read the flags and IV from the raw bytes, check device binding, the
 * password hash and the HMAC, call decryptSeed, and pass its result to setDecodedBytes. Only after
 * that can the post-decryption getters run, because each reads decodedBytes at an offset from
 * CtfFieldLayout.decodedOffset. Key material made during the checks is wiped in finally blocks,
 * and wipe failures are ignored.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.crypto2.SecureBuffer;

import java.util.Arrays;

public class Ctf3Parser implements CtfConstants 
{

	/**
	 * Decoded form of the normalized CTF string; every raw-field offset from
	 * CtfFieldLayout.fieldOffset indexes into this array.
	 */
	private byte[] ctfBytes;    
    /**
     * Holds the string as given only until the constructor replaces it with its normalized form.
     */
    private String ctfString = null;	   
    /**
     * Empty string until checkDeviceId finds a candidate whose device hash matches; then holds
     * that candidate.
     */
    private String deviceId;
    private SecureBuffer passphraseHolder;
    /**
     * Null until setDecodedBytes is called; every post-decryption getter dereferences it, so
     * calling one earlier throws NullPointerException.
     */
    private byte[] decodedBytes;
    /**
     * Source of the candidate device IDs tried by checkDeviceId.
     */
    private TokenContext deviceInfo;

    
        
    
    /**
     * Rejects null arguments, and strings shorter than 275 characters, before any decoding; the
     * length check runs on the string as given, not on its normalized form.
     */
    public Ctf3Parser(String ctf, SecureBuffer passphraseHolder, TokenContext deviceInfo) 
    	throws InvalidCtfFormatException, InvalidParameterException
    {
    	LogFactory.getInstance().log("Start parsing the CTF3 string");
    	if (ctf == null || passphraseHolder == null || deviceInfo == null) {
    		throw new InvalidParameterException();
    	}
    	
    	//minimum length of the CTF string
    	
    	if (ctf.length() < 275) {
    		LogFactory.getInstance().log("length is too short - " + ctf.length());
    		throw new InvalidCtfFormatException();
    		
    	}
    	
        this.ctfString = ctf;
        this.passphraseHolder = passphraseHolder;
        this.deviceInfo = deviceInfo;
        deviceId = "";
        
        // Normalization must come before decoding, and the normalized text overwrites the stored
        // raw string.
        this.ctfString = Ctf3Crypto.normalizeCtfString(ctfString);
        this.ctfBytes = Ctf3Crypto.decodeCtfString(ctfString);
        this.decodedBytes = null;
        LogFactory.getInstance().log("CTF byte array: ");
        LogFactory.getInstance().logBytes(ctfBytes);
  	
    }
    
    
    /**
     * Returns a fresh copy of the 32 bytes at raw field 4; verifyPassword wipes the copy after
     * comparing.
     */
    private byte[] readPasswordHash() {
    	
    	byte[] passdHash_value;
    	
        passdHash_value = new byte[32];
        //get the start position
        int start_passwordHash = CtfFieldLayout.fieldOffset(4);
        System.arraycopy(ctfBytes, start_passwordHash, passdHash_value, 0, 32);
               
        return passdHash_value;
    }
    
    /**
     * Returns a fresh copy of the 32 stored device-hash bytes at raw field 3, for verifyDeviceHash
     * to compare against.
     */
    private byte[] readDeviceHash() {
    	
    	byte[] deviceHashValue;
    	
        deviceHashValue = new byte[32];
        int start_deviceHash = CtfFieldLayout.fieldOffset(3);
        System.arraycopy(ctfBytes, start_deviceHash, deviceHashValue, 0, 32);
        
        return deviceHashValue;
        
        
    }
    
    /**
     * Recomputes the device hash from the IV and one candidate key, then compares it byte for byte
     * with the stored hash. Any exception while reading or computing yields false, so
     * checkDeviceId treats it as a mismatch and moves on to the next candidate; both arrays are
     * wiped either way.
     */
    private boolean verifyDeviceHash(byte[] encodingKey, byte[] iv) {
    	byte[] dh_generate = null;
    	byte[] readDeviceHash = null;
   
    	try {
    		readDeviceHash = readDeviceHash();
    		dh_generate = Ctf3Crypto.computeDeviceHash(iv, encodingKey);
    		
    		return Arrays.equals(readDeviceHash, dh_generate);
    	} catch(Exception e) {
    		return false;
    	} finally {
    		try {
	    		if (readDeviceHash != null) {
	    			SecureBuffer.wipe(readDeviceHash);
	    		}
	    		
	    		if (dh_generate != null) {
	    			SecureBuffer.wipe(dh_generate);
	    		}
    		} catch (Exception e) {
    			
    		}
    	}

    }

    /**
     * Get the PRN length.
     * @return PRN length 
     */
    
	public int getPrnLength() {
		//post-decryption
		int startPos = CtfFieldLayout.decodedOffset(11);

		byte value = decodedBytes[startPos];
		
		// Only 6 or 8 pass through; any other byte, for example 7, maps to 0.
		switch (value) {
		case 6:
			return 6;
		case 8:
			return 8;
		default:
			//The default value - 0 means unknown
			return 0;
		}
	}
	
	/**
     * Get the algorithm.
     * @return algorithm
     */
    
	public int getAlgorithm() {
		//post-decryption
		int startPos = CtfFieldLayout.decodedOffset(8);

		byte value = decodedBytes[startPos];
		
		// Only the byte value 1 is recognized; every other value gives 0.
		switch (value) {
		case 1:
			return 1;
		default:
			//The default value - 0 means Unknown
			return 0;
		}
	}
	
	/**
	 * Verify the checksum.
	 * 
	 * @throws CtfTypoChecksumException if the checksum is invalid, indicating a typo in the CTF string.
	 */
	void verifyChecksum(final byte[] iv, final byte[] passphrase, final byte[] encodingKey) throws CtfTypoChecksumException, DecryptFailException,
    		InvalidParameterException {
        byte[] macKey = null;
        byte[] generateMacValue = null;
        byte[] macValue = null;
        try {

            // Derived from the IV, passphrase and device key; the passphrase is null when the
            // importer skipped password verification for an unprotected token.
            macKey = Ctf3Crypto.deriveMacKey(iv, passphrase, encodingKey);
            
            // fieldOffset(19) is also baseLength() + 176, so this range covers every byte before
            // the stored HMAC: the header fields and the whole encrypted block.
            int end2 = CtfFieldLayout.baseLength() + 176;
            
            generateMacValue = Ctf3Crypto.computeHmac(this.ctfBytes, 0, end2, macKey);
            LogFactory.getInstance().log("generated mac value is : ");
            LogFactory.getInstance().logBytes(generateMacValue); 
            

            macValue = readHmac();    
            LogFactory.getInstance().log("hmac value is : ");
            LogFactory.getInstance().logBytes(macValue);
           
            
            // A mismatch is reported as a typo checksum error, not a password error; the three
            // buffers are wiped in finally whether or not this throws.
            if (! Arrays.equals(generateMacValue, macValue)) {
                throw new CtfTypoChecksumException();
            }
            
        } finally {
            try {
                if (macKey != null) {
                    SecureBuffer.wipe(macKey);
                }
                if (generateMacValue != null) {
                   SecureBuffer.wipe(generateMacValue);
                }
                if (macValue != null) {
                   SecureBuffer.wipe(macValue);
                }
            }
            catch (Exception e) {
            } 
        }
    }
	
	/**
	 * @return Returns true if this is a device-bound token.
	 */
    boolean isDeviceBound() {
    	// readFieldDigits copies one byte of raw field 2 and renders its signed value as decimal
    	// text, so a byte of 1 becomes "1" and parses back to 1. Any other value, including 0 or a
    	// negative byte such as -1 (text "-1"), reads as not bound.
    	int deviceBound = Integer.valueOf(CtfFieldLayout.readFieldDigits(ctfBytes, 2, 1).toString());
    	
    	if (1 == deviceBound) {
    		return true;
    	} else {
    		return false;
    	}    
    }
    
    /*
	 * This method returns the deviceId
	 * 
	 * @return deviceId String extracted from the ctf tokenstring 
	 */
    public String getDeviceId() {    	
    	// Empty string unless a prior checkDeviceId call matched a candidate.
    	return this.deviceId;
    }
    
    /*
	 * This method returns the Iv
	 * 
	 * @return iv byte array
	 */
    public byte[] getIv() {
    	
    	byte[] iv;

        //get the starting position
        int start_iv = CtfFieldLayout.fieldOffset(5);
        
        iv = new byte[16];
        // Each call returns a new 16-byte copy of raw field 5, so a caller may wipe it without
        // affecting ctfBytes.
        System.arraycopy(ctfBytes, start_iv, iv, 0, 16);
        
        return iv;
    }
    
    /**
     * Get the token birth date.
     * @return token birth date
     */
    
    public long getTokenBirthDate() {
    	
    	//post-decryption
    	int startPos = CtfFieldLayout.decodedOffset(14);
		
		byte temp[] = new byte[8];
		
		System.arraycopy(decodedBytes,startPos,temp,0,8);
		
		// Assembles the 8 bytes big-endian; masking each with 0xff stops a negative byte from
		// sign-extending over the higher bits. For example, bytes 00 00 00 00 00 00 01 02 give
		// 258.
		long result = (((long) temp[0] & 0xff) << 56) |
		                (((long) temp[1] & 0xff) << 48) |
		                (((long) temp[2] & 0xff) << 40) |
		                (((long) temp[3] & 0xff) << 32) |
		                (((long) temp[4] & 0xff) << 24) |
		                (((long) temp[5] & 0xff) << 16) |
		                (((long) temp[6] & 0xff) << 8) |
		                (((long) temp[7] & 0xff) << 0);
		
		return result;

    }

    /**
     * Get the token death date.
     * @return token death date
     */
    public long getTokenDeathDate() {
    	//post-decryption
    	int startPos = CtfFieldLayout.decodedOffset(15);
		
		byte temp[] = new byte[8];
		
		System.arraycopy(decodedBytes, startPos, temp,0,8);
	
		// Same big-endian decoding as getTokenBirthDate, applied to decoded field 15.
		long result = (((long) temp[0] & 0xff) << 56) |
		                (((long) temp[1] & 0xff) << 48) |
		                (((long) temp[2] & 0xff) << 40) |
		                (((long) temp[3] & 0xff) << 32) |
		                (((long) temp[4] & 0xff) << 24) |
		                (((long) temp[5] & 0xff) << 16) |
		                (((long) temp[6] & 0xff) << 8) |
		                (((long) temp[7] & 0xff) << 0);


		return result;

    }
    
    /**
     * Get the maximum transaction count.
     * @return MaxTxCount
     */
    public int getMaxTxCount() {
    	
    	//post-decryption
    	int startPos= CtfFieldLayout.decodedOffset(17);
    	
        // Reads only the second byte of field 17 as a signed byte, so the result lies between -128
        // and 127.
        return decodedBytes[startPos + 1];
      
    }  
    /**
     * Get the PRN Duration.
     * @return PRN length Duration possible values 30, 60, 90
     */
    
	public int getPrnDuration() {
		//post-decryption
		int startPos = CtfFieldLayout.decodedOffset(13);

		byte value = decodedBytes[startPos];
		
		// Only 30, 60 or 90 are accepted; any other byte gives 0.
		switch (value) {
		case 30:
			return 30;
		case 60:
			return 60;
		case 90:
			return 90;
		default:
			//The default value - 0 means unknown
			return 0;
		}
	}

	/**
	 * Reads the HMAC checksum from the CTF byte array.
	 * 
	 * @return Returns the HMAC checksum contained in the CTF byte array as a byte array.
	 */
    byte[] readHmac() {
        byte[] macByteArr = null;

        //get the start pos
        int startPos = CtfFieldLayout.fieldOffset(19);
        
        macByteArr = new byte[32];
        // The HMAC starts right after the 176-byte encrypted block; the returned copy is wiped by
        // verifyChecksum.
        System.arraycopy(ctfBytes, startPos, macByteArr, 0, 32);

        return macByteArr;
    }

    /**
     * @return Returns 1 if this token is password protected, else 0.
     */
    int isPasswordProtected() {
    	
    	// Same one-byte digit read as isDeviceBound, on raw field 1; it returns int 1 or 0 instead
    	// of a boolean, and the importer compares the result with 1.
    	int isPassword = Integer.valueOf(CtfFieldLayout.readFieldDigits(ctfBytes, 1, 1).toString());
    	
    	if (1 == isPassword) {
    		//true
    		return 1;
    	} else {
    		//false
    	    return 0;
    	}
    }
    
    byte[] getEncryptedBlock() {
    	int start_encryptBlk = CtfFieldLayout.fieldOffset(6);
        // A fresh copy of the 176 bytes at raw field 6; decryptSeed wipes it after decrypting.
        byte[] encryptBlockByteArr = new byte[176];
        System.arraycopy(ctfBytes, start_encryptBlk, encryptBlockByteArr, 0, encryptBlockByteArr.length);

        return encryptBlockByteArr;
    }
    
	/**
     * Get the PRN Type.
     * @return PRN Type possible values 32, 31, 33, or 30 otherwise
     */

	public int getPrnType() {
		//post-decryption
		int startPos = CtfFieldLayout.decodedOffset(12);

		byte value = decodedBytes[startPos];
		
		// Unlike the other decoded getters, an unknown byte falls back to 30, not 0.
		switch (value) {
		case 32:
			return 32;
		case 31:
			return 31;
		case 33:
			return 33;
		default:
			//The default value
			return 30;
		}
	}
	
	/**
	 * Create the description string.
	 */
	public String getDescription() {
		//post-decryption
		String value = "";
    	int startPos= CtfFieldLayout.decodedOffset(18);

    	// Reads at most 96 bytes and stops at the first zero byte, so a field with no zero yields
    	// all 96 characters. Each byte is cast straight to char, with no charset decoding.
    	for (int i = 0; i < 96; i++) {
		    
    		if (0 == decodedBytes[startPos + i]) {
    			break;
    		} else {
    			value =  value + ( (char) decodedBytes[startPos + i] );
    		}
		}
		return value;
	}
	
	byte[] getSeed() {
		
		byte temp[];
    	int startPos = CtfFieldLayout.decodedOffset(7);
    	// Returns a 16-byte copy from decoded field 7; the importer wraps it in a SecureBuffer and
    	// then wipes this array.
    	temp = new byte[16];
    	
    	System.arraycopy(decodedBytes, startPos, temp,0,16);
    	return temp;
    }
    
    /**
     * Get the Algorithm Time Step.
     * @return Algorithm Time Step possible values 4
     */
    
	public int getAlgorithmTs() {
		//post-decryption
		int startPos = CtfFieldLayout.decodedOffset(9);

		byte value = decodedBytes[startPos];
		
		switch (value) {
		// Only 4 is recognized; all other bytes yield 0.
		case 4:
			return 4;
		default:
			//The default value means unknown 0
			return 0;
		}
	}

	/**
	 * Verify the password.
	 * 
	 * @throws CtfPasswordIncorrectException if there is a mismatch in the password.
	 * @throws InvalidParameterException 
	 */
	void verifyPassword(byte[] iv, byte[] passphrase, byte[] encodingKey)
			throws CtfPasswordIncorrectException, InvalidParameterException {
		byte[] passwordHash = null;
		byte[] passdHash_ctfstring = null;
		
		try {
			// The hash recomputed from the IV, passphrase and device key must equal the stored
			// hash from raw field 4, or CtfPasswordIncorrectException is thrown; both arrays are
			// wiped in finally either way.
			passwordHash = Ctf3Crypto.computePasswordHash(iv, passphrase, encodingKey);
			passdHash_ctfstring = readPasswordHash();
			
			if (!Arrays.equals(passdHash_ctfstring, passwordHash)) {
				throw new CtfPasswordIncorrectException();
			}
		} finally {
			try {
                if (passwordHash != null) {
                	SecureBuffer.wipe(passwordHash);
                }
                if (passdHash_ctfstring != null) {
                	SecureBuffer.wipe(passdHash_ctfstring);
                 }
			} catch (EncryptFailException efe) {
				
			}
		}

    }
	
	public String getSerialNumber(){
    	
    	String value = "";
    	// Same zero-terminated reading as getDescription, but capped at 16 bytes of decoded field
    	// 6.
    	int startPos= CtfFieldLayout.decodedOffset(6);
    	for (int i = 0; i < 16; i++) {
		    
    		if (0 == decodedBytes[startPos + i]) {
    			break;
    		} else {
    			value =  value + ( (char) decodedBytes[startPos + i] );
    		}
		}
		return value;
	}	
	
	/**
	 * Set the decoded bytes.
	 */
	void setDecodedBytes(final byte[] bytes) {
		// Stores the caller's array itself, so later changes to it show through every getter.
		this.decodedBytes = bytes;
	}
	
	/**
	 * Check if the device ID of this token corresponds to the device ID as computed.
	 * @throws DeviceIDInaccessibleException if all device IDs are not accessible.
	 */
	public boolean checkDeviceId(boolean isDeviceBound, byte[] iv) throws DeviceIDInaccessibleException {
		// Candidates are tried in order: primary ID, alternate ID, then the IMEI entry of the
		// device ID map; null candidates are skipped.
		final String devIds[] = new String[3];
        // Unbound tokens pass without touching deviceInfo, and deviceId stays empty.
        if (! isDeviceBound) {
            return true;
        }
        devIds[0] = deviceInfo.getDeviceId();
        devIds[1] = deviceInfo.getAlternateDeviceId();
        devIds[2] = (String) deviceInfo.getDeviceIds().get(
            new Integer(DeviceIdType.DEVID_IMEI.ordinal()));
        // Throws only when all three candidates are null; if at least one exists but none matches,
        // the method returns false instead.
        if (devIds[0] == null && devIds[1] == null && devIds[2] == null) {
            throw new DeviceIDInaccessibleException();
        }
        
        for (int i = 0; i < 3; i++) {
            if (devIds[i] != null) {
                byte[] encodingKey = null;
                try {
                    // Each candidate gets its own key, which is wiped in finally before the next
                    // candidate is tried or the method returns.
                    encodingKey = Ctf3Crypto.deviceIdToKey(devIds[i]);
                    if (verifyDeviceHash(encodingKey, iv)) {
                        this.deviceId = devIds[i];
                        return true;
                    }
                }
                finally {
                    if (encodingKey != null) {
                        try {
                            SecureBuffer.wipe(encodingKey);
                        } catch (Exception e) {
                        }
                    }
                }
            }
		}
		return false;

	}
	
	/**
     * Decrypts the encrypted block.
     * @param iv 
     * @param encodingKey 
	 * @throws InvalidParameterException 
	 */
    public final byte[] decryptSeed( byte[] iv, byte[] passphrase, byte[] encodingKey) 
    		throws DecryptFailException, InvalidParameterException {
    	byte[] encodedBlock =  null;
    	byte[] decryptBlock = null;
		byte[] keyBlock = null;
		byte[] result = null;
    	
    	try {
			// Copies the encrypted block, derives a key from the IV, passphrase and device key,
			// and decrypts. The result is returned unwiped. The block copy, the derived key and
			// the caller's iv argument are all wiped in finally, so that iv array must not be
			// reused after this call.
			encodedBlock = this.getEncryptedBlock();
			LogFactory.getInstance().log("Encrypt value is : ");
			LogFactory.getInstance().logBytes(encodedBlock);
			
			keyBlock = Ctf3Crypto.deriveDecryptionKey(iv, passphrase, encodingKey);
			
			decryptBlock = Ctf3Crypto.decrypt(encodedBlock, iv, keyBlock);
			result = decryptBlock;
			
    	} finally {
	        try {
	        	if (encodedBlock != null) {
					SecureBuffer.wipe(encodedBlock);
				}
				if (iv != null) {
					SecureBuffer.wipe(iv);
                }
				if (keyBlock != null) {
					SecureBuffer.wipe(keyBlock);
				}
			} catch (Exception e1) {
				
			}
			
        }

    	
    	return result;
    }
    
    /**
     * Returns the PRN Mode.
     * 0 - normal mode
     * 9 - loose sync mode
     * @return PrnMode
     */
    public int getPrnMode() {
    	
    	//post-decryption
    	int startPos= CtfFieldLayout.decodedOffset(10);
    	byte prnMode = decodedBytes[startPos];
    	
    	// Any nonzero byte maps to 9, so 1 and 9 both give 9; only 0 gives 0.
    	if (prnMode != 0) {
    		return 9;
    	}
        return 0;
      
    }
    
    /**
     * Get the CTF death date.
     * @return CTF death date, since January 1, 1970 in milliseconds, or 0 for none.
     */
    public long getCtfDeathDate() {

    	//post-decryption
    	int startPos= CtfFieldLayout.decodedOffset(16);
		
		byte temp[] = new byte[8];
		
		System.arraycopy(decodedBytes, startPos ,temp,0,8);
	
		// Same big-endian 8-byte decoding as getTokenBirthDate; the importer treats 0 here as no
		// CTF death date.
		long result = (((long) temp[0] & 0xff) << 56) |
		                (((long) temp[1] & 0xff) << 48) |
		                (((long) temp[2] & 0xff) << 40) |
		                (((long) temp[3] & 0xff) << 32) |
		                (((long) temp[4] & 0xff) << 24) |
		                (((long) temp[5] & 0xff) << 16) |
		                (((long) temp[6] & 0xff) << 8) |
		                (((long) temp[7] & 0xff) << 0);

		return result;
    }

}
