package com.rsa.securidlib.android.crypto;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Key deriver chosen once the device binding has been renewed ("PBKDF"): PBKDF2 with HMAC-SHA256
 * over the uppercased identifier, so ids that differ only in case give the same key.
 */
public class PbkdfKeyDeriver implements KeyDeriver {
    private static final byte[] SALT = "securid-device-binding".getBytes();
    private static final int ITERATIONS = 1000;

    @Override
    public byte[] deriveKey(String seed) {
        try {
            PBEKeySpec spec = new PBEKeySpec(seed.toUpperCase(Locale.ENGLISH).toCharArray(), SALT, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
