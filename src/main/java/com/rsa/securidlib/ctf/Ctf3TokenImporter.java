/*
 * Imports a CTF3 token string as an EncryptedToken by taking Ctf3Parser through a fixed order of
 * steps. It parses, reads the flags and IV, checks device binding, derives the device key,
 * verifies the password if required, verifies the HMAC, then decrypts and hands the block back to
 * the parser. Sensitive arrays from that phase are wiped in a finally block. It then reads the
 * decoded fields, trims the description, checks the CTF death date against the current time and
 * wraps the seed. The built token goes through tokenStore.validate before being returned.
 */
package com.rsa.securidlib.ctf;

import android.text.TextUtils;

import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenValidator;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.crypto.engine.DeviceKeyProvider;
import com.rsa.securidlib.TokenContext;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * TokenImporter engine based on CTF3 token format.
 */
public class Ctf3TokenImporter extends TokenImporter {

    /* Constructor
     * 
     * @seealso "TokenImporter" class
     */
    public Ctf3TokenImporter(String encoding, TokenContext tokenContext, DeviceKeyProvider keyProvider, TokenValidator validator)
            throws InvalidParameterException
    {
        super(encoding, tokenContext, keyProvider, validator);
        LogFactory.getInstance().log("Adopt CTF3 format");
    }
    
    /* @see TokenImporter#importToken() 
     */
    @Override
    public EncryptedToken importToken(String tokenString, SecureBuffer passphraseHolder)
            throws DecryptFailException,
            DeviceIDInaccessibleException,
            ExpiredTokenException,
            InvalidDeviceBindingException,
            InvalidParameterException,
            TokenImportFailureException,
            UnsupportedTokenFormatException
    {
    	
    	//declare local var
        Ctf3Parser parser;
        // Stays empty for unbound tokens; otherwise holds the matched device ID, which is stored
        // in the resulting token.
        String temp_deviceId = null;  

        byte[] deviceIdEncodingKey = null;
        // Stays null for tokens without password protection, and is then passed as null to the
        // checksum and decryption steps.
        byte[] passphraseBytes = null;
        byte[] iv = null;
        
        String serialNumber;
        int algorithm;
        int algorithmTimeStep;
        int prnMode;
        int prnLength;
        int prnType;
        int prnDuration;
        long tokenBirthDate;
        long tokenDeathDate;
        long ctfDeathDate;
        int maxTxCount;
        boolean verifyPassword = false;
        String description;
        
        try {
        	if (tokenString == null || passphraseHolder == null) {
        		throw new InvalidParameterException();
        	}
        	
            // Create the CTF3 parser.
        	
            parser = new Ctf3Parser(tokenString, passphraseHolder, tokenContext);
            
            // Is this token password protected?
            
            boolean isPasswordProtected = (parser.isPasswordProtected() == 1);
            boolean isDeviceBound = parser.isDeviceBound();
            
            iv = parser.getIv();
            
            LogFactory.getInstance().log("iv value is : ");
            LogFactory.getInstance().logBytes(iv);
              
            if (isDeviceBound) {
            	// Validate the device ID against the device binding hash.
            	if (! parser.checkDeviceId(isDeviceBound, iv)) {
            		throw new InvalidDeviceBindingException();
            		
            	}                      
            	temp_deviceId = parser.getDeviceId();         
            	LogFactory.getInstance().log("deviceId - " + temp_deviceId);
            } else {
            	// Non-Device Bound token.
            	temp_deviceId = "";
            }
            
            // A device key is derived even for unbound tokens, from the empty string, so every
            // later step receives a key.
            deviceIdEncodingKey = Ctf3Crypto.deviceIdToKey(temp_deviceId);
            
            // Get the password.
            verifyPassword = isPasswordProtected;
            if (verifyPassword) {
                passphraseBytes = passphraseHolder.getPlainData();
                // A protected token with a missing or empty passphrase fails as an incorrect
                // password, before any hashing.
                if (passphraseBytes == null || passphraseBytes.length == 0) {
                    throw new CtfPasswordIncorrectException();
                }
                parser.verifyPassword(iv, passphraseBytes, deviceIdEncodingKey);
            }  
            
            //Verify checksum
            parser.verifyChecksum(iv, passphraseBytes, deviceIdEncodingKey);
            
            // Decrypt the seed block, storing it back into the parser.
            
            byte[] decodedBytes = parser.decryptSeed(iv, passphraseBytes, deviceIdEncodingKey);
            // The parser keeps a reference to this array; every getter below reads from it.
            parser.setDecodedBytes(decodedBytes);
            
        } finally {
            // Runs whether verification succeeded or threw; an EncryptFailException raised while
            // wiping is swallowed, so the earlier outcome stands.
            try {
                if (passphraseBytes != null) {
                    SecureBuffer.wipe(passphraseBytes);
                }
                if (iv != null) {
                	SecureBuffer.wipe(iv);
                }
                if (deviceIdEncodingKey != null) {
                    SecureBuffer.wipe(deviceIdEncodingKey);
                }
            } catch (EncryptFailException e) {}
        }

      // Now get all the information from the decrypted byte array.  
        
        serialNumber = parser.getSerialNumber();
		LogFactory.getInstance().log("serialNumber - " + serialNumber);
        
		algorithm = parser.getAlgorithm();
		LogFactory.getInstance().log("algorithm - " + algorithm);
		
		algorithmTimeStep = parser.getAlgorithmTs();
		LogFactory.getInstance().log("algorithmTs - " + algorithmTimeStep);
        
        prnMode = parser.getPrnMode();
        LogFactory.getInstance().log("prnMode - " + prnMode);
        
        prnLength = parser.getPrnLength();
        LogFactory.getInstance().log("prnLength - " + prnLength);
        
        prnType = parser.getPrnType();
        LogFactory.getInstance().log("prnType - " + prnType);
        
        prnDuration = parser.getPrnDuration();
        LogFactory.getInstance().log("prnDuration - " + prnDuration);
        
        tokenBirthDate = parser.getTokenBirthDate();
        LogFactory.getInstance().log("tokenBirthDate - " + tokenBirthDate);
        
        tokenDeathDate = parser.getTokenDeathDate();
        LogFactory.getInstance().log("tokenDeathDate - " + tokenDeathDate);
        
        ctfDeathDate = parser.getCtfDeathDate();
        LogFactory.getInstance().log("ctfDeathDate - " + ctfDeathDate);
        
        
        maxTxCount = parser.getMaxTxCount();
        LogFactory.getInstance().log("maxTxCount - " + maxTxCount);
        
        String tempDesc = parser.getDescription();
               
        // Without long-description permission, text is cut to 32 characters: a 40-character
        // description keeps its first 32. A null or empty description passes through unchanged.
        if (LogFactory.isLongDescriptionAllowed()) {
        	description = tempDesc;
        } else {
        	if (TextUtils.isEmpty(tempDesc)) {
        		description = tempDesc;
        	} else {
        		description = (tempDesc.length() > 32) ? tempDesc.substring(0, 32) : tempDesc;
        	}
        }

        
        // Verify that this token has not passed its death date before we import it.
        
        Calendar date = this.getGmtCalendar();
        // A ctfDeathDate of 0 skips this check; otherwise a current time past it rejects the
        // import before the crypto engine or the seed is touched.
        if (ctfDeathDate != 0 && date.getTimeInMillis() > ctfDeathDate) {
            throw new CtfExpiredDeathDateException();
        }

        
        // Initialize the crypto engine if it's not already.
        
        CryptoEngine cryptoEngine = CryptoEngine.getInstance();
        // An initialization failure is ignored, so the import continues with the engine possibly
        // still uninitialized.
        if ( ! cryptoEngine.isInitialized()) {
        	try {
                cryptoEngine.initialize(super.keyProvider);
            }
            catch (CryptoInitializationException ex) {
              // do nothing
            }
        }
        
        // Get the seed.
        
        
        SecureBuffer seedBuffer = null;
        byte[] seedByte = null;
        
        try {
            seedByte = parser.getSeed();
            // The plain seed array is wiped in finally whatever happens; an EncryptFailException
            // while building the SecureBuffer becomes TokenImportFailureException.
            seedBuffer = new SecureBuffer(seedByte);
        } catch (EncryptFailException e) {
        	throw new TokenImportFailureException();
        } finally {
        	try {
        		if (null != seedByte) {
        			SecureBuffer.wipe(seedByte);
        		}
        	} catch (EncryptFailException efe) {
        		
        	}
        }
        	

        
        // Create the token and pass it along for validation.
        
        EncryptedToken result = new EncryptedToken(
            seedBuffer,
            description,
            serialNumber,
            tokenBirthDate,
            tokenDeathDate,
            prnLength,
            prnDuration,
            prnMode,
            prnType,
            temp_deviceId,
            algorithm,
            maxTxCount,
            0,
            0L
        );
        
        // The token is returned only if validate returns without throwing.
        tokenStore.validate(result);
        
        return result;
    }    

    /**
     * Get the current time.
     */
    public Calendar getGmtCalendar() {
        // The new calendar holds the current instant; setting the GMT zone changes only how its
        // fields are read, not getTimeInMillis, which the death-date check uses.
        Calendar c = new GregorianCalendar();
        TimeZone tz = TimeZone.getTimeZone("GMT-0");
        c.setTimeZone(tz);
        return c;
    }

}
