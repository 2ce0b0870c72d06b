package com.rsa.securidlib.ctf;

import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.crypto.engine.DeviceKeyProvider;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenValidator;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Imports a version 2 CTF string: 81 decimal digits.
 * <pre>
 *  0       '2', the version
 *  1..12   the token serial number
 *  13..75  a 26-byte payload as a 63-digit decimal number (big-endian)
 *  76..80  typing check: SHA-256 of characters 0..75, as a number, modulo 100000
 * </pre>
 * Payload: flags (bit 0 password, bit 1 device bound, bit 2 eight-digit codes, bit 3 60-second
 * interval, bit 4 PIN added to the code), death date in days since 2000-01-01 (2 bytes), the seed
 * encrypted with AES-128 (16 bytes) and a MAC (7 bytes). The key is the first 16 bytes of
 * SHA-256("CTF2" || serial || 0 || passphrase || 0 || device id), the passphrase and device id
 * being empty when the flags say so; the MAC is the first 7 bytes of HMAC-SHA256 under that key of
 * characters 0..12 and the first 19 payload bytes.
 */
public class Ctf2TokenImporter extends TokenImporter {
    private static final long EPOCH_2000 = 946684800000L;
    private static final long DAY = 86400000L;

    public Ctf2TokenImporter(String encoding, TokenContext tokenContext, DeviceKeyProvider keyProvider, TokenValidator validator)
            throws InvalidParameterException {
        super(encoding, tokenContext, keyProvider, validator);
    }

    @Override
    public EncryptedToken importToken(String tokenString, SecureBuffer passphraseHolder)
            throws DecryptFailException, DeviceIDInaccessibleException, ExpiredTokenException,
            InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException,
            UnsupportedTokenFormatException {
        if (tokenString == null || passphraseHolder == null) {
            throw new InvalidParameterException();
        }
        String ctf = Ctf3Crypto.normalizeCtfString(tokenString);
        if (ctf.length() != 81 || !ctf.matches("[0-9]+") || ctf.charAt(0) != '2') {
            throw new InvalidCtfFormatException();
        }
        if (!checkDigits(ctf.substring(0, 76)).equals(ctf.substring(76))) {
            throw new CtfTypoChecksumException();
        }
        try {
            String serial = ctf.substring(1, 13);
            byte[] payload = toBytes(new BigInteger(ctf.substring(13, 76)), 26);
            int flags = payload[0] & 0xFF;
            byte[] passphrase = ((flags & 1) != 0) ? passphraseHolder.getPlainData() : new byte[0];
            if (passphrase == null || ((flags & 1) != 0 && passphrase.length == 0)) {
                throw new CtfPasswordIncorrectException();
            }
            String[] candidates = { "" };
            if ((flags & 2) != 0) {
                candidates = new String[] { tokenContext.getDeviceId(), tokenContext.getAlternateDeviceId() };
            }
            byte[] key = null;
            String deviceId = null;
            for (String candidate : candidates) {
                if (candidate != null) {
                    byte[] k = deriveKey(serial, passphrase, candidate);
                    if (Arrays.equals(mac(k, ctf.substring(0, 13), payload), Arrays.copyOfRange(payload, 19, 26))) {
                        key = k;
                        deviceId = candidate;
                        break;
                    }
                }
            }
            SecureBuffer.wipe(passphrase);
            if (key == null) {
                if ((flags & 2) != 0) {
                    throw new InvalidDeviceBindingException();
                }
                if ((flags & 1) != 0) {
                    throw new CtfPasswordIncorrectException();
                }
                throw new InvalidCtfFormatException();
            }
            byte[] seed = decryptSeed(key, Arrays.copyOfRange(payload, 3, 19));
            SecureBuffer.wipe(key);
            CryptoEngine engine = CryptoEngine.getInstance();
            if (!engine.isInitialized()) {
                try {
                    engine.initialize(keyProvider);
                } catch (CryptoInitializationException e) {
                    throw new TokenImportFailureException();
                }
            }
            long death = EPOCH_2000 + (((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF)) * DAY;
            SecureBuffer seedBuffer = new SecureBuffer(seed);
            SecureBuffer.wipe(seed);
            EncryptedToken token = new EncryptedToken(seedBuffer, "", serial, 0L, death,
                    ((flags & 4) != 0) ? 8 : 6, ((flags & 8) != 0) ? 60 : 30, 0, ((flags & 16) != 0) ? 33 : 31,
                    deviceId, 1, 0, 0, 0L);
            tokenStore.validate(token);
            return token;
        } catch (EncryptFailException e) {
            throw new TokenImportFailureException();
        }
    }

    static String checkDigits(String text) throws InvalidParameterException {
        BigInteger h = new BigInteger(1, sha256(text.getBytes()));
        return String.format("%05d", h.mod(BigInteger.valueOf(100000)).intValue());
    }

    private static byte[] toBytes(BigInteger value, int length) throws InvalidCtfFormatException {
        byte[] raw = value.toByteArray();
        int skip = (raw.length > length && raw[0] == 0) ? 1 : 0;
        if (raw.length - skip > length) {
            throw new InvalidCtfFormatException();
        }
        byte[] out = new byte[length];
        System.arraycopy(raw, skip, out, length - (raw.length - skip), raw.length - skip);
        return out;
    }

    private static byte[] sha256(byte[] data) throws InvalidParameterException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new InvalidParameterException();
        }
    }

    private static byte[] deriveKey(String serial, byte[] passphrase, String deviceId) throws InvalidParameterException {
        byte[] s = ("CTF2" + serial).getBytes();
        byte[] d = deviceId.getBytes();
        byte[] input = new byte[s.length + 1 + passphrase.length + 1 + d.length];
        System.arraycopy(s, 0, input, 0, s.length);
        System.arraycopy(passphrase, 0, input, s.length + 1, passphrase.length);
        System.arraycopy(d, 0, input, s.length + 2 + passphrase.length, d.length);
        return Arrays.copyOf(sha256(input), 16);
    }

    private static byte[] mac(byte[] key, String head, byte[] payload) throws InvalidParameterException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(head.getBytes());
            mac.update(payload, 0, 19);
            return Arrays.copyOf(mac.doFinal(), 7);
        } catch (GeneralSecurityException e) {
            throw new InvalidParameterException();
        }
    }

    private static byte[] decryptSeed(byte[] key, byte[] encrypted) throws DecryptFailException {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return aes.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException();
        }
    }
}
