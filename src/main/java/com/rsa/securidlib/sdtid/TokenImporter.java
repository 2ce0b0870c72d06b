package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.device.DeviceInfoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.exceptions.SdtidFileParseException;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.security.crypto.CryptoParams;
import com.rsa.securidlib.crypto.engine.DeviceKeyProvider;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenValidator;

/**
 * This class provides methods for importing tokens from a .sdtid file.
 */
public class TokenImporter {

	private DeviceInfoProvider crypto;
	private CryptoParams params;
	private TokenValidator tokenStore;
	private DeviceKeyProvider engineFactory;

	/**
	 * Provides the constructor for the TokenImporter class.
	 * 
	 * @param crypto
	 *            An object that can provide information relating to
	 *            application/device attributes. This parameter must be non-null
	 *            and must also be an AttributeSource
	 * @param params
	 *            An object implementing the SdtidParams interface.
	 * @param engineFactory
	 *            A DeviceKeyProvider implementation used to
	 *            initialize the crypto engine
	 * @param tokenStore
	 *            A TokenValidator implementation used
	 *            to validate imported tokens
	 */
	public TokenImporter(
		DeviceInfoProvider crypto,
		CryptoParams params,
		DeviceKeyProvider engineFactory,
		TokenValidator tokenStore)
		throws InvalidParameterException {

		// Both downcasts in importToken depend on these instanceof checks.
		if (crypto == null ||
			params == null ||
			engineFactory == null ||
			tokenStore == null ||
			!(params instanceof SdtidParams) ||
			!(crypto instanceof AttributeSource)) {
			throw new InvalidParameterException();
		}

		this.crypto = crypto;
		this.params = params;
		this.engineFactory = engineFactory;
		this.tokenStore = tokenStore;
	}

	/**
	 * Imports a token from the specified .sdtid file data buffer
	 * @param fileData Source buffer containing the raw .sdtid file data.
	 * @param password A SecureBuffer instance containing the user password
	 * @return The decrypted token data
	 * @exception DecryptFailException If the .sdtid file contents cannot be
	 * decrypted
	 * @exception DeviceIDInaccessibleException If the device ID cannot be accessed
	 * @exception ExpiredTokenException If the token is already expired
	 * @exception InvalidDeviceBindingException If the .sdtid file is 
	 * not bound to the device
	 * @exception InvalidParameterException If any of the input parameter is invalid
	 * @exception TokenImportFailureException If token import fails 
	 * @exception UnsupportedTokenFormatException If the token has an 
	 * unsupported format
	 * @exception WrongFormFactorException If the token has a wrong form factor
	 */
	public EncryptedToken importToken(
		byte[] fileData,
		SecureBuffer password)
		throws
			DecryptFailException,
			DeviceIDInaccessibleException,
			ExpiredTokenException,
			InvalidDeviceBindingException,
			InvalidParameterException,
			TokenImportFailureException,
			UnsupportedTokenFormatException,
			WrongFormFactorException {

		byte[] secretBytes = null;
		SecureBuffer secretBuffer = null;

		try {
			if (fileData == null || fileData.length == 0 || password == null) {
				throw new InvalidParameterException();
			}

			SdtidParams sdtidParams = (SdtidParams) this.params;

			TokenRecordReader tokenReader =
				new TokenRecordReader(fileData, (AttributeSource) this.crypto);
			TokenIntegrityChecker tokenChecker =
				new TokenIntegrityChecker(tokenReader, sdtidParams);

			// The password check runs before the signature check, and both must pass before any
			// token field is read.
			tokenChecker.verifyWithSecret(password);
			tokenChecker.verifySignature();

			String nickname = tokenReader.getNickname();
			if (nickname == null) {
				nickname = "";
			}

			String sn = tokenReader.getSn();
			long death = tokenReader.getDeath();
			int digits = tokenReader.getDigits();
			int interval = tokenReader.getInterval();
			int mode = tokenReader.getMode();
			int addPin = tokenReader.getAddPin();
			int alg = tokenReader.getAlg();
			int formFactor = tokenReader.getFormFactor();
			long birth = tokenReader.getBirth();
			// Stays -1 unless alg is 4, the only algorithm whose record has to carry MaxTxCounter.
			int maxTxCounter = -1;
			if (4 == alg) {
				maxTxCounter = tokenReader.getMaxTxCounter();
			}
			String deviceSerialNumber = tokenReader.getDeviceSerialNumber();
			if (deviceSerialNumber == null) {
				deviceSerialNumber = "";
			}

			String seed = tokenReader.getSeed();
			secretBytes = tokenChecker.computeSecretBytes(seed, sn, password);

			// A failed engine initialization is swallowed, so import goes on with the engine not
			// ready.
			CryptoEngine engine = CryptoEngine.getInstance();
			if (!engine.isInitialized()) {
				try {
					engine.initialize(this.engineFactory);
				} catch (CryptoInitializationException ex) {
					// import continues even if the engine could not be initialized
				}
			}

			// The raw secret array is wiped once it is wrapped; secretBytes must not be read
			// afterwards.
			secretBuffer = new SecureBuffer(secretBytes);
			SecureBuffer.wipe(secretBytes);

			// The algorithm and form-factor checks run only after the secret has been derived, so
			// a bad password or signature is reported first.
			if (4 != alg && 1 != alg) {
				throw new UnsupportedTokenFormatException();
			}
			if (1 != formFactor) {
				throw new WrongFormFactorException();
			}

			String displayName = nickname;
			// The display name is capped at 32 characters; a 40-character nickname keeps its first
			// 32.
			if (nickname.length() > 32) {
				displayName =
					nickname.substring(0, 32);
			}
			// Create Token object
			EncryptedToken token =
				new EncryptedToken(
					secretBuffer,
					displayName,
					sn,
					birth,
					death,
					digits,
					interval,
					mode,
					addPin,
					deviceSerialNumber,
					alg,
					maxTxCounter,
					0,
					birth);
			// The token is returned only if validate() completes without throwing.
			this.tokenStore.validate(token);
			return token;
		} catch (EncryptFailException e) {
			throw new TokenImportFailureException();
		} catch (XmlParseException e) {
			throw new SdtidFileParseException();
		}
	}

}
