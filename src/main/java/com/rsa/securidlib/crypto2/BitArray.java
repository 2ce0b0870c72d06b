package com.rsa.securidlib.crypto2;

public class BitArray {
	private boolean[] bits;
	private boolean locked = false;
	private int size;

	/**
	 * Creates a bit array of default size of 128 bits.
	 */
	public BitArray() {
		this.size = 128;
		this.bits = new boolean[this.size];
		this.clear();
	}

	/**
	 * Creates a new instance.
	 * @param size the bit array size
	 */
	public BitArray(int size) {
		this.size = size;
		this.bits = new boolean[this.size];
		this.clear();
	}

	/**
	 * Public static method used for converting from byte array to bit array.
	 * @param data the byte array
	 * @param size the bit array size
	 * @return the bit array.
	 */
	public static BitArray fromBytes(byte[] data, int size) {
		BitArray result = new BitArray(size);
		int currentSlice = 0;
		int currentBit = 0;
		int sliceNumber = 0;
		// Reads data[0] even when size is 0, so data must hold at least one byte.
		int value = data[currentSlice];
		if (value < 0) {
			// Turns the signed byte into 0..255, so the comparisons against 128, 64, ... see the
			// unsigned value.
			value += 256;
		}
		int slice = 128;
		while (currentBit < size) {
			// Bits are taken most significant first: byte 0xA0 with size 4 sets bits 0 and 2.
			if (value >= slice) {
				result.set(currentBit);
				value -= slice;
			}
			slice >>= 1;
			// Only move to the next byte while bits remain to be read
			if (slice == 0 && currentBit + 1 < size) {
				slice = 128;
				sliceNumber++;
				value = data[sliceNumber];
				if (value < 0) {
					value += 256;
				}
			}
			currentBit++;
		}
		return result;
	}

	public boolean get(int bit) {
		return bits[bit];
	}

	/**
	 * For debugging purposes format the bits.
	 */
	public String toString() {
		String result = new String("");
		result = size + ": ";
		for (int i = 0; i < size; i++) {
			if ((i % 4) == 0) {
				result += " ";
			}
			result += (get(i)) ? "1" : "0";
		}
		return result;
	}

	/**
	 * Clear data in the bit array.
	 */
	public void clear() {
		for (int i = 0; i < size; i++) {
			bits[i] = false;
		}
	}

	/**
	 * Set a bit at spot slot.
	 * @param slot location slot
	 */
	public void set(int slot) {
		bits[slot] = true;
	}

	/**
	 * Get the bit array in byte form.
	 * @param startBitNumber
	 * @param numberOfBits
	 * @return the data in byte array
	 */
	public byte[] toBytes(int startBitNumber, int numberOfBits) {
		byte[] result = null;
		// Rounds up: 10 bits need 2 bytes, and unused low bits of the last byte stay 0.
		int resultLength = (numberOfBits / 8);
		if ((numberOfBits % 8) > 0) {
			resultLength++;
		}
		result = new byte[resultLength];
		int currentResultIndex = 0;
		int currentByteDivisor = 128;
		int currentReadIndex = startBitNumber;
		// Stops at the array end, so a range that runs past size leaves the trailing result bits
		// zero.
		while (numberOfBits > 0 && currentReadIndex < size) {
			if (currentByteDivisor == 0) {
				currentResultIndex++;
				currentByteDivisor = 128;
			}
			if (bits[currentReadIndex++]) {
				// Adding 128 to a byte wraps to -128, which still gives bit pattern 0x80.
				result[currentResultIndex] += currentByteDivisor;
			}
			currentByteDivisor >>= 1;
			numberOfBits--;
		}
		return result;
	}

}
