/*
 * Computes a CBC-MAC over data fed in pieces. init sets the key and the starting chain value.
 * update encrypts each full block only once more bytes follow it, and finish zero-pads and
 * encrypts the last block. The buffer, count and chain value persist between calls, so init must
 * precede update and finish.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Computes a CBC-MAC with the block cipher supplied by the given parameters.
 */
public final class CbcMacCalculator {

	/**
	 * Count of bytes waiting in buffer, from 0 to the block size; a full block is held here until
	 * more data arrives or finish runs.
	 */
	private int bufferLength;
	private SymmetricCipher engine;
	/**
	 * Last ciphertext block, XORed into the next block; starts as the ckau value given to init.
	 */
	private byte[] chainValue = null;
	private byte[] buffer = null;
	private byte[] block = null;
	private boolean initialized = false;
	private SdtidParams params;

	public CbcMacCalculator(SdtidParams builder)
		throws InvalidParameterException {
		if (builder == null) {
			throw new InvalidParameterException();
		}

		int blockSize = builder.getBlockSize();
		this.chainValue = new byte[blockSize];
		this.buffer = new byte[blockSize];
		this.block = new byte[blockSize];
		this.params = builder;
	}

	// Copies up to len bytes; when the source is shorter than len, the
	// destination range is zeroed first.
	private void copyPadded(byte[] dst, int dpos, byte[] src, int spos, int len) {
		int dlen = dst.length;
		int slen = src.length;

		int ccnt = 0;
		int dcnt = dlen - dpos;
		int scnt = slen - spos;

		// With dst length 16, dpos 8, src length 4, spos 0 and len 8: ccnt is 4, so dst[8..15] are
		// zeroed and then dst[8..11] get src[0..3].
		ccnt = (dcnt > scnt) ? scnt : dcnt;
		ccnt = (ccnt > len) ? len : ccnt;

		if (len > scnt) {
			if (len > dcnt) {
				len = dcnt;
			}

			for (int ix = 0; ix < len; ix++) {
				dst[ix + dpos] = 0;
			}
		}

		for (int ix = 0; ix < ccnt; ix++) {
			dst[ix + dpos] = src[ix + spos];
		}
	}

	private void xorInto(byte[] dst, byte[] src, int len) {
		for (int ix = 0; ix < len; ix++) {
			int v = (int) dst[ix];
			v ^= (int) src[ix];
			dst[ix] = (byte) v;
		}
	}

	/**
	 * The chain value is zeroed as well, so later blocks chain from zeros rather than from ckau;
	 * the engine and initialized flag are kept.
	 */
	public void reset() {
		int blockSize = params.getBlockSize();

		for (int ix = (blockSize - 1); ix >= 0; ix--) {
			this.chainValue[ix] = 0;
			this.buffer[ix] = 0;
			this.block[ix] = 0;
		}

		this.bufferLength = 0;
	}

	public void update(byte[] buf, int offset)
		throws EncryptFailException, InvalidParameterException {
		if (buf == null) {
			throw new InvalidParameterException();
		}

		if (!this.initialized || offset < 0) {
			throw new EncryptFailException();
		}

		int rem = offset + this.bufferLength;
		int blockSize = params.getBlockSize();
		int pos = 0;

		// offset is the number of new bytes, read from buf starting at index 0. With block size 16
		// and 40 new bytes, two blocks are encrypted, pos ends at 32 and 8 bytes stay buffered.
		while (rem > blockSize) {
			int spos = this.bufferLength;
			int clen = blockSize - spos;
			copyPadded(this.buffer, spos, buf, pos, clen);
			xorInto(this.buffer, this.chainValue, blockSize);
			this.block = this.engine.encrypt(this.buffer);
			System.arraycopy(this.block, 0, this.buffer, 0, blockSize);
			pos += clen;
			this.bufferLength = 0;
			rem -= clen;
			// The new ciphertext becomes the chain value for the next block.
			System.arraycopy(this.buffer, 0, this.chainValue, 0, blockSize);
		}

		if (rem > 0) {
			// The remainder is appended after any bytes still buffered; the loop, when it ran, has
			// emptied the buffer.
			copyPadded(this.buffer, this.bufferLength, buf, pos, rem - this.bufferLength);
			this.bufferLength = rem;
		}
	}

	public void init(byte[] key, byte[] ckau)
		throws EncryptFailException, InvalidParameterException {
		if (key == null || ckau == null) {
			throw new InvalidParameterException();
		}

		int blockSize = params.getBlockSize();

		if ((key.length != blockSize) || (ckau.length != blockSize)) {
			throw new InvalidParameterException();
		}

		this.bufferLength = 0;
		System.arraycopy(ckau, 0, this.chainValue, 0, blockSize);
		this.engine = this.params.createEngine(key);
		this.initialized = true;
	}

	/**
	 * Returns the internal buffer, which a later update or reset overwrites; with nothing pending
	 * it is returned without another encryption.
	 */
	public byte[] finish()
		throws EncryptFailException, InvalidParameterException {
		if (!this.initialized) {
			throw new EncryptFailException();
		}

		int spos = this.bufferLength;
		int blockSize = params.getBlockSize();

		if (spos > 0) {
			while (spos < blockSize) {
				this.buffer[spos] = 0;
				spos++;
			}

			xorInto(this.buffer, this.chainValue, blockSize);
			this.block = this.engine.encrypt(this.buffer);
			System.arraycopy(this.block, 0, this.buffer, 0, blockSize);
		}

		return this.buffer;
	}
}
