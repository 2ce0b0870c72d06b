/*
 * Wraps a pair of JCE AES ciphers behind the SymmetricCipher interface: one is set up to encrypt
 * and one to decrypt, with the same key, mode, padding and optional IV. One of initKey or
 * initKeyIv must run before encrypt or decrypt, because both cipher fields start null, and each
 * call to either replaces both ciphers. encrypt passes its input through padToBlockSize before
 * doFinal. JCE block-size and padding failures in either direction are reported as the library's
 * EncryptFailException or DecryptFailException.
 */
package com.rsa.securidlib.android.aes;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.sdtid.SymmetricCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher implements SymmetricCipher {
	
	/**
	 * Both ciphers are built together by initKey or initKeyIv. JCE resets a cipher to its
	 * initialized state after doFinal, so one instance can process several messages under the same
	 * key and IV.
	 */
	private Cipher encryptor;
	private Cipher decryptor;
	
	public AesCipher() {
	}

	@Override
	public byte[] decrypt(byte[] data) throws DecryptFailException,
			InvalidParameterException {
		try {
			if (data == null || data.length == 0) {
				throw new InvalidParameterException();
			} else {
				byte[] buffer = new byte[decryptor.getOutputSize(data.length)];
				
				// doFinal handles the whole message in one call. A length the chosen mode and
				// padding cannot accept raises IllegalBlockSizeException, and bad padding raises
				// BadPaddingException; both are reported as DecryptFailException.
				buffer = decryptor.doFinal(data);
				
				return buffer;
			}
		} catch (IllegalBlockSizeException exc) {
			throw new DecryptFailException();
		} catch (BadPaddingException exc) {
			throw new DecryptFailException();
		}
	}
	
	/**
	 * Sets up both ciphers for modes that take no IV. The transformation is built from the enums'
	 * toString, so ECB with NoPadding gives "AES/ECB/NoPadding". The key length is not checked
	 * here: a key that is not a valid AES size fails init with InvalidKeyException. That, like a
	 * missing algorithm, padding or provider, becomes EncryptFailException, even though it affects
	 * the decryptor too.
	 */
	public void initKey(byte[] key, CipherMode mode, PaddingMode paddingMode) throws EncryptFailException, InvalidParameterException {
		if (key == null || mode == null || paddingMode == null || key.length == 0) {
			throw new InvalidParameterException();
		}
		
		SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
		
		// Get an AES cipher from the JCE.
		String algorithm = "AES/" + mode.toString() + "/" + paddingMode.toString();
		
		try {
			// Both ciphers come from the named JCE provider, not the platform default. The
			// encryptor is assigned before the decryptor is created, so a failure while building
			// the decryptor leaves the new encryptor beside the earlier decryptor.
			encryptor = Cipher.getInstance(algorithm, "JsafeJCE");
			encryptor.init(Cipher.ENCRYPT_MODE, keyspec);
			
			decryptor = Cipher.getInstance(algorithm, "JsafeJCE");
			decryptor.init(Cipher.DECRYPT_MODE, keyspec);
		} catch (NoSuchAlgorithmException exc) {
			throw new EncryptFailException();
		} catch (NoSuchPaddingException exc) {
			throw new EncryptFailException();
		} catch (InvalidKeyException exc) {
			throw new EncryptFailException();
		} catch (NoSuchProviderException exc) {
			throw new EncryptFailException();
		}
	}
	
	/**
	 * Works like initKey, but both ciphers are given the same IV. The factory uses this IV as the
	 * CBC chaining value or as the CTR starting counter. An IV of the wrong length for the mode
	 * raises InvalidAlgorithmParameterException, which is reported as EncryptFailException.
	 */
	public void initKeyIv(byte[] key, CipherMode mode, PaddingMode paddingMode, byte[] iv) throws EncryptFailException, InvalidParameterException {

		if (key == null || mode == null || paddingMode == null || iv == null ||
			key.length == 0 || iv.length == 0) {
			throw new InvalidParameterException();
		}
		
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		
		SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
		
		// Get an AES cipher from the JCE.
		String algorithm = "AES/" + mode.toString() + "/" + paddingMode.toString();
		
		try {
			encryptor = Cipher.getInstance(algorithm, "JsafeJCE");
			encryptor.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
			
			decryptor = Cipher.getInstance(algorithm, "JsafeJCE");
			decryptor.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
			
		} catch (NoSuchAlgorithmException exc) {
			throw new EncryptFailException();
		} catch (NoSuchPaddingException exc) {
			throw new EncryptFailException();
		} catch (InvalidKeyException exc) {
			throw new EncryptFailException();
		} catch (InvalidAlgorithmParameterException exc) {
			throw new EncryptFailException();
		} catch (NoSuchProviderException exc) {
			throw new EncryptFailException();
		}
	}

	@Override
	public byte[] encrypt(byte[] data) throws EncryptFailException,
			InvalidParameterException {
		
		try {
			if (data == null || data.length == 0) {
				throw new InvalidParameterException();
			}
			
			// With totalLength 64 and blockSize 16, 64 % 16 is 0, so padToBlockSize returns data
			// unchanged and the cipher gets the caller's bytes as given. Its null and empty checks
			// still apply.
			byte[] cryptData = padToBlockSize(data, 64, 16);
			
			byte[] buffer = new byte[encryptor.getOutputSize(cryptData.length)];
			
			buffer = encryptor.doFinal(cryptData);
			
			return buffer;
			
		} catch (IllegalBlockSizeException exc) {
			throw new EncryptFailException();
		} catch (BadPaddingException exc) {
			throw new EncryptFailException();
		}
	}

	/**
	 * Zero-fills up to the next multiple of blockSize, but the length it rounds is totalLength,
	 * not data.length. For example, totalLength 70 and blockSize 16 give r 6 and k 4, so it builds
	 * an 80-byte buffer, copies 70 bytes from data and leaves bytes 70 to 79 as zero. The copy
	 * needs data to hold at least totalLength bytes. When r is 0, the original array itself is
	 * returned.
	 */
	private byte[] padToBlockSize(byte[] data, int totalLength, int blockSize) throws InvalidParameterException {
		byte[] buffer = data;

		if ((data == null) || (data.length == 0) || (blockSize <= 0)) {
			throw new InvalidParameterException();
		}

		int length = totalLength;

		int r = length % blockSize;
		if (r != 0) {
			int k = length / blockSize;

			buffer = new byte[(k + 1) * blockSize];

			System.arraycopy(data, 0, buffer, 0, totalLength);

			int paddingLength = (blockSize - r) + length;

			for (int i = length; i < paddingLength; i++) {
				buffer[i] = 0x00;
			}
		}

		return buffer;
	}
}
