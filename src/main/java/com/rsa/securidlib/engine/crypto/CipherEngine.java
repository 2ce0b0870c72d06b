package com.rsa.securidlib.engine.crypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-block AES-128 engine (ECB, no padding) keyed from 16 bytes of a key buffer.
 */
public class CipherEngine {
    /**
     * Null until init, so processBlock must not be called before init.
     */
    private Cipher cipher;

    public void init(byte[] key, int keyOffset, boolean encrypting) {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Reads the 16 bytes at key[keyOffset], so the array must hold keyOffset + 16 bytes.
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyOffset, 16, "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Processes the 16 bytes at in[inOff] into out[outOff]; returns the block size. */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            // ECB without padding keeps no state across blocks, so doFinal can run again without
            // re-init. out needs outOff + 16 bytes.
            return cipher.doFinal(in, inOff, 16, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts instead when init was called with encrypting false.
     */
    public int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return processBlock(in, inOff, out, outOff);
    }
}
