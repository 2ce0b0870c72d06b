/*
 * Builds AesCipher instances for three AES modes, none of them padded, and reports 16-byte block
 * and key sizes through CipherEngineFactory.
 */
package com.rsa.securidlib.android.aes;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.sdtid.SdtidParams;
import com.rsa.securidlib.sdtid.SymmetricCipher;
import com.rsa.securidlib.token.crypto.CipherEngineFactory;

public class AesCipherFactory implements SdtidParams, CipherEngineFactory {

	public AesCipherFactory() {
	}

	@Override
	public SymmetricCipher createIvEngine(byte[] key, byte[] iv)
			throws EncryptFailException, InvalidParameterException {
		AesCipher cipher = new AesCipher();
		
		// CBC without padding, so data given to encrypt or decrypt must be a multiple of 16 bytes.
		cipher.initKeyIv(key, CipherMode.CBC, PaddingMode.NoPadding, iv);
		
		return cipher;
	}

	@Override
	public SymmetricCipher createKeyedEngine(byte[] key, byte[] ctr)
			throws EncryptFailException, InvalidParameterException {
		AesCipher cipher = new AesCipher();
		
		// The ctr argument is passed as the IV, which CTR mode uses as its first counter block; no
		// padding is needed for any data length.
		cipher.initKeyIv(key, CipherMode.CTR, PaddingMode.NoPadding, ctr);
		
		return cipher;
	}

	@Override
	public SymmetricCipher createEngine(byte[] key)
			throws EncryptFailException, InvalidParameterException {
		AesCipher cipher = new AesCipher();
		
		// ECB takes no IV, so initKey is used, and each 16-byte block is encrypted on its own.
		cipher.initKey(key, CipherMode.ECB, PaddingMode.NoPadding);
		
		return cipher;
	}

	@Override
	public int getBlockSize() {
		return 16;
	}

	@Override
	public int getKeyLength() {
		return 16;
	}
}
