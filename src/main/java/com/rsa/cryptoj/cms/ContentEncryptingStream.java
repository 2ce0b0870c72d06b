/*
 * Encrypts content in CBC mode with PKCS5 padding as it is written, and sends the ciphertext to an
 * output stream given through setOutputStream. The cipher is built in the constructor from either
 * a supplied key or a fresh random one. The key and IV parameters are kept so callers can read
 * them back. Closing writes the final padded block, clears the cipher and closes an optional
 * owner.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ContentEncryptingStream extends OpenStateOutputStream {

	private OutputStream output;
	private boolean open = true;
	private final Closeable owner;
	private final BaseCipher cipher;
	private SecretKey secretKey;
	private final CipherParams.CipherInfo algorithm;
	private AlgorithmParameterSpec parameterSpec;
	
	private static final String PADDING = "PKCS5Padding";
	private static final String MODE = "CBC";
	
	/**
	 * The key length is in bits; secretKey stays null here, so createCipher generates a random key
	 * of that size.
	 */
	public ContentEncryptingStream(String algorithmName, int keyLength,
			Closeable owner, SecureRandom random, FipsContextState fips) throws CMSException {
		algorithm = CipherParams.getCipher(algorithmName, keyLength);
		if (algorithm == null) {
			throw new IllegalArgumentException("The algorithm " +
					algorithmName + " with key length " + keyLength + 
					" is not supported.");
		}
		this.owner = owner;
		cipher = createCipher(algorithm, random, fips);
	}

	public ContentEncryptingStream(String algorithmName, SecretKey key,
			Closeable owner, SecureRandom random, FipsContextState fips) throws CMSException {
		// The key length comes from the encoded key, so a 16-byte key gives 128 bits. secretKey is
		// set before createCipher so that no random key replaces it.
		algorithm = CipherParams.getCipher(algorithmName,
				key.getEncoded().length * 8);
		if (algorithm == null) {
			throw new IllegalArgumentException("The algorithm " +
					algorithmName + " is not supported.");
		}
		secretKey = key;
		this.owner = owner;
		cipher = createCipher(algorithm, random, fips);
	}	
	
	private int encryptUpdate(byte[] buf, int off, int len) throws CMSException {
		try {
			byte[] b = cipher.engineUpdate(buf, off, len);
			output.write(b);
			return b.length;
		} catch (Exception e) {
			throw new CMSException(e);
		}
	}
	
    private BaseCipher createCipher(CipherParams.CipherInfo info,
    		SecureRandom rand, FipsContextState fips) throws CMSException {
        String name = info.getAlgorithmName();
        try {
			BaseCipher cipher = (BaseCipher) ServiceFactories.newCipher(name, fips,
			        ProviderServices.allServices);
			cipher.engineSetMode(MODE);
			cipher.engineSetPadding(PADDING);
			int keySize = info.getKeySize(); // In bits.
			if (secretKey == null) {
				// Generate a random content-encryption key when none was supplied.
				byte[] rawKey = new byte[(keySize + 7) / 8];
				rand.nextBytes(rawKey);
				secretKey = new SecretKeySpec(rawKey, name);
			}

			// set up the IV block.
			parameterSpec = info.generateParamSpec(
					new int[] { keySize }, rand);
			if (parameterSpec == null) {
				cipher.engineInit(Cipher.ENCRYPT_MODE, secretKey, rand);
			} else {
				cipher.engineInit(Cipher.ENCRYPT_MODE, secretKey, parameterSpec, rand);
			}
			return cipher;
        } catch (Exception e) {
            throw new CMSException("Could not construct cipher for "
            		+ "encryption." + e.getMessage());
        }
    }
	
	/**
	 * 
	 * @return the oid representing the algorithm being used for encryption.
	 */
	public AlgorithmOid getAlgorithmId() {
		return algorithm.getOid();
	}
	
	/**
	 * Must be called before any write or close, because both send ciphertext to this stream.
	 */
	public void setOutputStream(OutputStream out) {
		output = out;
	}

	public AlgorithmParameterSpec getParameterSpec() {
		return parameterSpec;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		if (open) {
			try {
				// Cleared first so the stream counts as closed even if finishing fails.
				open = false;
				// this operation needs to finish-up by writing the final block
				// to the protected output stream.
				byte[] block;
				try {
					// An empty final call flushes the cipher and yields the last padded block.
					block = cipher.engineDoFinal(new byte[1], 0, 0);
				} catch (Exception e) {
					throw new CMSException(e);
				}
				output.write(block);
				output.close();
			} finally {
				// Runs whether or not the final write succeeded; a failure to close the owner is
				// ignored.
				cipher.clearCipher();
				if (owner != null) {
					try {
						owner.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	public SecretKey getKey() {
		return secretKey;
	}

	@Override
	public void write(int arg0) throws IOException {
		write(new byte[] { (byte) arg0 });
	}

	@Override
	public void write(byte[] buf, int off, int len)
			throws IOException {
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		// Ciphertext from each update is written at once; the cipher may hold back a partial block
		// until later writes or close.
		encryptUpdate(buf, off, len);
	}
}
