package com.rsa.securidlib.ctf;

import android.util.Base64;

import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto of version 3 CTF strings. The device key is SHA-256 of the device id ("" for tokens
 * bound to no device); every other value is HMAC-SHA256 under it of a label, the IV and the
 * passphrase (when the token has one):
 * device hash ("device"), password hash ("password"), MAC key ("mac", over all bytes before the
 * HMAC) and the AES-128-CBC key of the encrypted block ("encrypt", first 16 bytes).
 */
final class Ctf3Crypto {
    private Ctf3Crypto() {
    }

    /** Drops white space and the '-' group separators. */
    static String normalizeCtfString(String ctf) {
        return ctf.replaceAll("[\\s-]", "");
    }

    static byte[] decodeCtfString(String ctf) throws InvalidCtfFormatException {
        byte[] bytes;
        try {
            bytes = Base64.decode(ctf, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new InvalidCtfFormatException();
        }
        if (bytes.length < CtfFieldLayout.fieldOffset(19) + 32) {
            throw new InvalidCtfFormatException();
        }
        return bytes;
    }

    static byte[] deviceIdToKey(String deviceId) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes("UTF-8"));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] computeHmac(byte[] data, int offset, int length, byte[] key) throws InvalidParameterException {
        if (data == null || key == null) {
            throw new InvalidParameterException();
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, offset, length);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new InvalidParameterException();
        }
    }

    private static byte[] labelled(String label, byte[] iv, byte[] passphrase, byte[] encodingKey) throws InvalidParameterException {
        if (iv == null) {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(label.getBytes(), 0, label.length());
        out.write(iv, 0, iv.length);
        if (passphrase != null) {
            out.write(passphrase, 0, passphrase.length);
        }
        byte[] input = out.toByteArray();
        return computeHmac(input, 0, input.length, encodingKey);
    }

    static byte[] computeDeviceHash(byte[] iv, byte[] encodingKey) throws InvalidParameterException {
        return labelled("device", iv, null, encodingKey);
    }

    static byte[] computePasswordHash(byte[] iv, byte[] passphrase, byte[] encodingKey) throws InvalidParameterException {
        return labelled("password", iv, passphrase, encodingKey);
    }

    static byte[] deriveMacKey(byte[] iv, byte[] passphrase, byte[] encodingKey) throws InvalidParameterException {
        return labelled("mac", iv, passphrase, encodingKey);
    }

    static byte[] deriveDecryptionKey(byte[] iv, byte[] passphrase, byte[] encodingKey) throws InvalidParameterException {
        byte[] key = new byte[16];
        System.arraycopy(labelled("encrypt", iv, passphrase, encodingKey), 0, key, 0, 16);
        return key;
    }

    static byte[] decrypt(byte[] block, byte[] iv, byte[] key) throws DecryptFailException, InvalidParameterException {
        if (block == null || iv == null || key == null) {
            throw new InvalidParameterException();
        }
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return aes.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException();
        }
    }
}
