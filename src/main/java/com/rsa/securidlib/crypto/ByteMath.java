package com.rsa.securidlib.crypto;

/**
 * Block helpers for the signing MAC: one-block AES, XOR and the CMAC subkey doubling in GF(2^128).
 */
final class ByteMath {
    private ByteMath() {
    }

    static byte[] encryptBlock(byte[] block, byte[] key) {
        return AesEncryptor.aesEncrypt(block, key);
    }

    /**
     * The output takes a's length, and b must be at least as long.
     */
    static byte[] xorBlocks(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /** Shifts the block left by one bit and, when the top bit was set, xors 0x87 into the last byte. */
    static byte[] doubleBlock(byte[] block) {
        byte[] out = new byte[block.length];
        int carry = 0;
        // Walks from the last byte so each byte's top bit carries into the byte before it.
        for (int i = block.length - 1; i >= 0; i--) {
            int b = block[i] & 0xFF;
            out[i] = (byte) ((b << 1) | carry);
            carry = b >>> 7;
        }
        if (carry != 0) {
            // 0x87 is the GF(2^128) reduction constant, so the result is a field doubling only for
            // 16-byte blocks.
            out[out.length - 1] ^= (byte) 0x87;
        }
        return out;
    }
}
