package com.rsa.ctkip.client;

import com.rsa.ctkip.protocol.util.ProtocolConstants;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CT-KIP key derivation and MACs (RFC 4758, section 3.5 and appendix D.2.2), on the
 * CT-KIP-PRF-AES function: PRF(k, s, dsLen) = T1 || T2 || ... cut to dsLen bytes, where
 * Ti = AES-CMAC(k, s || INT(i)) and INT(i) is i as a 4-byte big-endian number.
 */
final class CtkipCrypto {
    private static final int BLOCK = 16;

    private CtkipCrypto() {
    }

    /** K_TOKEN = PRF(R_C, "Key generation" || k || R_S, dsLen), k being the server's key modulus. */
    static byte[] deriveKey(byte[] clientNonce, byte[] serverNonce, byte[] serverKey, int dsLen, String algorithm)
            throws EncryptFailException, InvalidParameterException {
        // The argument order fixes the byte order: label, then server key, then server nonce.
        return prf(clientNonce, concat("Key generation", serverKey, serverNonce), dsLen, algorithm);
    }

    /** MAC of ServerFinished = PRF(K_TOKEN, "MAC 1 computation" || R_C, dsLen). */
    static byte[] computeMac(byte[] clientNonce, byte[] tokenKey, int dsLen, String algorithm)
            throws EncryptFailException, InvalidParameterException {
        return prf(tokenKey, concat("MAC 1 computation", clientNonce, null), dsLen, algorithm);
    }

    /** MAC of a ServerHello that renews a key = PRF(K_AUTH, "MAC 2 computation" || R_S, dsLen). */
    static byte[] computeKeyMac(byte[] clientNonce, byte[] serverNonce, byte[] authKey, int dsLen, String algorithm)
            throws EncryptFailException, InvalidParameterException {
        return prf(authKey, concat("MAC 2 computation", serverNonce, null), dsLen, algorithm);
    }

    private static byte[] concat(String label, byte[] a, byte[] b) throws InvalidParameterException {
        // a is required; b is optional and skipped when null.
        if (a == null) {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes label.length() bytes, which equals the encoded length only because every label
        // passed here is ASCII.
        out.write(label.getBytes(), 0, label.length());
        out.write(a, 0, a.length);
        if (b != null) {
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static byte[] prf(byte[] key, byte[] s, int dsLen, String algorithm)
            throws EncryptFailException, InvalidParameterException {
        // The key must be 16 bytes (AES-128) and the algorithm exactly the CT-KIP-PRF-AES
        // identifier; anything else is rejected before any cipher work.
        if (key == null || key.length != BLOCK || !ProtocolConstants.ALGORITHM.equals(algorithm)) {
            throw new InvalidParameterException();
        }
        try {
            // ECB without padding gives the raw block cipher that CMAC chains by hand.
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // A dsLen of 0 skips the loop and returns an empty array.
            byte[] out = new byte[dsLen];
            // Room for s plus the 4-byte counter, which is rewritten in place on each round.
            byte[] input = new byte[s.length + 4];
            System.arraycopy(s, 0, input, 0, s.length);
            // For example, dsLen 20 runs twice: i=1 fills bytes 0..15, and i=2 fills bytes 16..19
            // from its first 4 bytes.
            for (int i = 1, done = 0; done < dsLen; i++, done += BLOCK) {
                input[s.length] = (byte) (i >>> 24);
                input[s.length + 1] = (byte) (i >>> 16);
                input[s.length + 2] = (byte) (i >>> 8);
                input[s.length + 3] = (byte) i;
                byte[] t = cmac(aes, input);
                // The last block is cut to the bytes still missing.
                System.arraycopy(t, 0, out, done, Math.min(BLOCK, dsLen - done));
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        }
    }

    /** AES-CMAC (OMAC1) of the message, with the cipher keyed for encryption. */
    private static byte[] cmac(Cipher aes, byte[] message) throws GeneralSecurityException {
        // Subkeys: L = AES(k, 16 zero bytes), K1 = 2·L and K2 = 2·K1 in GF(2^128).
        byte[] k1 = doubleBlock(aes.doFinal(new byte[BLOCK]));
        byte[] k2 = doubleBlock(k1);
        // An empty message still counts as one block, which is padded.
        int blocks = Math.max(1, (message.length + BLOCK - 1) / BLOCK);
        // Only a non-empty message of whole blocks uses K1. Otherwise the last block is padded
        // with 0x80 and then zeros, and uses K2. For example, 20 bytes gives 2 blocks, with the
        // 0x80 at index 4 of the second.
        boolean complete = message.length > 0 && message.length % BLOCK == 0;
        byte[] x = new byte[BLOCK];
        for (int b = 0; b < blocks; b++) {
            byte[] block = new byte[BLOCK];
            int len = Math.min(BLOCK, message.length - b * BLOCK);
            System.arraycopy(message, b * BLOCK, block, 0, len);
            if (b == blocks - 1) {
                if (complete) {
                    xor(block, k1);
                } else {
                    // len is below 16 on this path, so the index is in range.
                    block[len] = (byte) 0x80;
                    xor(block, k2);
                }
            }
            xor(x, block);
            // CBC chaining from a zero block: x = AES(x XOR block); the last x is the tag.
            x = aes.doFinal(x);
        }
        return x;
    }

    private static void xor(byte[] dst, byte[] src) {
        for (int i = 0; i < BLOCK; i++) {
            dst[i] ^= src[i];
        }
    }

    private static byte[] doubleBlock(byte[] in) {
        byte[] out = new byte[BLOCK];
        int carry = 0;
        // Shifts the 16-byte big-endian block left by one bit, carrying from the low byte upward.
        for (int i = BLOCK - 1; i >= 0; i--) {
            int b = in[i] & 0xFF;
            out[i] = (byte) ((b << 1) | carry);
            carry = b >>> 7;
        }
        // When the top bit falls off, XOR with 0x87 reduces the result modulo the GF(2^128)
        // polynomial that CMAC uses.
        if (carry != 0) {
            out[BLOCK - 1] ^= (byte) 0x87;
        }
        return out;
    }
}
