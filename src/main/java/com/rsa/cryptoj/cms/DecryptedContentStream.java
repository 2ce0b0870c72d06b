/*
 * Decrypts CBC, PKCS5-padded content read from an underlying stream. The cipher is chosen and
 * initialised from the algorithm identifier's OID and encoded parameters. Reads feed ciphertext
 * through the cipher and return plaintext, keeping surplus plaintext in a one-block buffer for
 * later reads. When the input ends the cipher is finalised once, and the ended flag stops further
 * input reads. Closing clears the cipher and closes an optional owner.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DecryptedContentStream extends OpenStateInputStream {
    
	private boolean ended;
	private boolean open = true;
	private final InputStream input;
	private final BaseCipher cipher;
	private final int blockSize;
	private final byte[] buffer;
	private int readPos;
	private int bufferEnd;
	private final Closeable owner;
	
	private static final String PADDING = "PKCS5Padding";
	private static final String MODE = "CBC";
	
	public DecryptedContentStream(InputStream input, AlgorithmIdentifier algId,
			byte[] key, Closeable owner, FipsContextState fips) {
		this.input = input;
		CipherParams.CipherInfo info = CipherParams.getCipherByOid(algId.getOid());
		if (info == null) {
			throw new IllegalArgumentException("The algorithm " +
					algId.getOid() + " is not supported for CMS.");
		}
		// The IV is decoded from the identifier's parameter bytes; a null spec means the cipher is
		// initialised with the key alone.
		cipher = createCipher(info, key, info.decodeParamSpec(null,
				algId.getParameterBytes()), fips);
		blockSize = info.getBlockSize();
		buffer = new byte[blockSize];
		this.owner = owner;
	}

	private BaseCipher createCipher(CipherParams.CipherInfo info, byte[] key,
			AlgorithmParameterSpec spec, FipsContextState fips) {
		String name = info.getAlgorithmName();
		try {
			BaseCipher cipher = (BaseCipher) ServiceFactories.newCipher(name,
			        fips, ProviderServices.allServices);
			cipher.engineSetMode(MODE);
			cipher.engineSetPadding(PADDING);
			SecretKeySpec eKey = new SecretKeySpec(key, name);
			if (spec == null) {
				cipher.engineInit(Cipher.DECRYPT_MODE, eKey, null);
			} else {
				cipher.engineInit(Cipher.DECRYPT_MODE, eKey, spec, null);
			}
			return cipher;
        } catch (Exception e) {
            // Any failure to create or initialise the cipher, including an unsuitable key size,
            // becomes an IllegalArgumentException.
            throw new IllegalArgumentException("Problem with " + name +
					" and/or key size. Check FIPS140 mode.");
        }
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		if (open) {
			try {
				input.close();
				open = false;
			} finally {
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

	@Override
	public int read() throws IOException {
		byte[] val = new byte[1];
		if (read(val) == -1) {
			return -1;
		}
		// Masks to 0..255 so that a byte such as 0xFF is not mistaken for the -1 end marker.
		return val[0] & 0xFF;
	}

	@Override
	public int read(byte[] output, int off, int len) throws CMSException {
		// A closed stream reports end of data rather than throwing.
		if (!open) {
			return -1;
		}
		if (len == 0) {
			return 0;
		}
		int total = 0;
		try {
			// Plaintext left over from an earlier read is served before any new input is read.
			if (bufferEnd > readPos) {
				// Copy out as much as you can.
				int num = 0;
				num = bufferEnd - readPos >= len ? len : bufferEnd - readPos;
				System.arraycopy(buffer, readPos, output, off, num);
				readPos += num;
				total += num;
			}
			if (ended) {
				// no more read
				if (total > 0) {
					return total;
				} else {
					return -1;
				}
			}
			if (total == len) {
				// no need to read from input.
				return total;
			}
			
			// If we get here, we've exhausted our buffer.
			// We should try to get some output back from the cipher.
			readPos = 0;
			bufferEnd = 0;
			int required = len - total;
			// Rounds the request up past the next block boundary: with 16-byte blocks, a request
			// of 10 reads up to 16 bytes and a request of 16 reads up to 32.
			int input_required = required + (blockSize - (required %
					blockSize));
			byte[] input_buff = new byte[input_required];
			// Repeats while nothing has been produced, since the cipher can hold back its last
			// block and return nothing for a short chunk of input.
			do {
				byte[] out;
				int num;
				int in = input.read(input_buff, 0, input_required);
				if (in == -1) {
					// If this is the end, we'll do the final operation on the
					// Cipher.
					out = cipher.engineDoFinal(new byte[1], 0, 0);
					int outLen = out.length;
					num = (required > outLen) ? outLen : required;
					System.arraycopy(out, 0, output, off + total, num);
					total += num;
					if (outLen != num) {
						// Plaintext beyond what the caller asked for is kept in the buffer for the
						// next read.
						System.arraycopy(out, num, buffer, 0, outLen - num);
						bufferEnd = outLen - num;
					}
					ended = true;
				} else {
					// The cipher operation is required.
					out = cipher.engineUpdate(input_buff, 0, in);
					int outLen = out.length;
					num = (required > outLen) ? outLen : required;
					System.arraycopy(out, 0, output, off + total, num);
					total += num;
					if (outLen != num) {
						System.arraycopy(out, num, buffer, 0, outLen - num);
						bufferEnd = outLen - num;
					}
				}
			} while (total == 0 && !ended);
		} catch (Exception e) {
			throw new CMSException(e);
		}
		// Returns -1 only when this call produced no plaintext at all.
		if (total != 0) {
			return total;
		}
		return -1;
	}
}
