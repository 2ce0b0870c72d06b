/*
 * Holds fixed size limits and answers key-size queries by algorithm name. minKeySize, maxKeySize
 * and defaultKeySize each test the name against a chain of names, mostly case-insensitively, and
 * return a size in bits. Any name a chain does not recognise gets 0. The three chains do not list
 * the same names, so a name known to one method can get 0 from another. A null name throws
 * NullPointerException in all three.
 */
package com.rsa.cryptoj.cms;

/**
 * Minimum, maximum and default key sizes by algorithm name.
 */
public final class KeySizes {
public static final int RC4_MIN_KEY_BITS = 1;
public static final int RC4_MAX_KEY_BITS = 2048;
public static final int RC4_DEFAULT_KEY_BITS = 128;
public static final int RC2_MIN_KEY_BITS = 1;
public static final int RC2_MAX_KEY_BITS = 1024;
public static final int RC2_DEFAULT_KEY_BITS = 128;
/**
 * RC5, like HMAC, allows a 0-bit minimum, so 0 from minKeySize does not by itself show that the
 * name was unknown.
 */
public static final int RC5_MIN_KEY_BITS = 0;
public static final int RC5_MAX_KEY_BITS = 2040;
public static final int RC5_DEFAULT_KEY_BITS = 128;
public static final int RC5_DEFAULT_WORD_BITS = 32;
public static final int RC5_MIN_ROUNDS = 0;
public static final int RC5_MAX_ROUNDS = 255;
public static final int RC5_DEFAULT_ROUNDS = 12;
public static final int RC5_MIN_WORD_BITS = 16;
public static final int DES_KEY_BITS = 64;
/**
 * Three 64-bit DES keys: 3 × 64 = 192.
 */
public static final int DESEDE_KEY_BITS = 192;
public static final int DESX_MIN_KEY_BITS = 120;
public static final int DESX_MAX_KEY_BITS = 192;
public static final int AES_MIN_KEY_BITS = 128;
public static final int AES_MAX_KEY_BITS = 256;
public static final int AES_DEFAULT_KEY_BITS = 128;
/**
 * XTS-AES bounds are double the AES ones: 256..512 against 128..256.
 */
public static final int XTS_AES_MIN_KEY_BITS = 256;
public static final int XTS_AES_MAX_KEY_BITS = 512;
public static final int XTS_AES_DEFAULT_KEY_BITS = 256;
public static final int HMAC_MIN_KEY_BITS = 0;
public static final int HMAC_MAX_KEY_BITS = 4096;
public static final int HMAC_DEFAULT_KEY_BITS = 128;
public static final int KDF_TLS_MIN_KEY_BITS = 256;
/**
 * 0x7FFFFFFF is Integer.MAX_VALUE, the largest int, so maxKeySize sets no real upper bound for
 * KDFTLS names.
 */
public static final int KDF_TLS_MAX_KEY_BITS = 0x7FFFFFFF;
public static final int KDF_TLS_DEFAULT_KEY_BITS = 256;
public static final int DSA_DEFAULT_PRIME_BITS = 2048;
public static final int DSA_DEFAULT_SUBPRIME_BITS = 160;
public static final int DSA_MIN_PRIME_BITS = 512;
public static final int DSA_MAX_PRIME_BITS = 4096;
public static final int DSA_MIN_SUBPRIME_BITS = 160;
public static final int DH_MIN_PRIME_BITS = 1024;
public static final int PBKDF2_MIN_KEY_BITS = 8;
public static final int PBKDF2_MAX_KEY_BITS = 4096;
public static final int PBKDF2_DEFAULT_KEY_BITS = 160;
public static final int SCRYPT_MIN_KEY_BITS = 8;
public static final int SCRYPT_MAX_KEY_BITS = 4096;
public static final int SCRYPT_DEFAULT_KEY_BITS = 160;
public static final int EC_MIN_FIELD_BITS = 64;
public static final int EC_MAX_FIELD_BITS = 571;
public static final int MAX_MODULUS_BITS = 4096;
public static final int BLOCK_BITS = 128;
public static final int MAX_PAD_BYTES = 9;
public static final int GCM_IV_BYTES = 12;

/**
 * Examples: "aes" returns 128, and "AES192" returns 192, the same value maxKeySize gives, which
 * pins that size. "DESede" returns 64, one DES key, while maxKeySize returns 192.
 */
public static int minKeySize(final String name) {
    if (name.equalsIgnoreCase("RC4")) {
        return RC4_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("RC2")) {
        return RC2_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("RC5")) {
        return RC5_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("AES")) {
        return AES_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("AES128")) {
        return 128;
    } else if (name.equalsIgnoreCase("AES192")) {
        return 192;
    } else if (name.equalsIgnoreCase("AES256")) {
        return 256;
    } else if (name.equalsIgnoreCase("PBKDF2")) {
        return PBKDF2_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("scrypt")) {
        return SCRYPT_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("DES")) {
        return DES_KEY_BITS;
    } else if (name.equalsIgnoreCase("DESX")) {
        return DESX_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("DESede") || name.equalsIgnoreCase("3DES_EDE")) {
        return DES_KEY_BITS;
    } else if (name.startsWith("HMAC")) {
        return HMAC_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("XTS-AES")) {
        return XTS_AES_MIN_KEY_BITS;
    } else if (name.equalsIgnoreCase("XTS-AES128")) {
        return 256;
    } else if (name.equalsIgnoreCase("XTS-AES256")) {
        return 512;
    } else {
        // Unknown names give 0.
        return 0;
    }
}

public static int maxKeySize(final String name) {
    if (name.equalsIgnoreCase("RC4")) {
        return RC4_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("RC2")) {
        return RC2_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("RC5")) {
        return RC5_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("AES")) {
        return AES_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("AES128")) {
        return 128;
    } else if (name.equalsIgnoreCase("AES192")) {
        return 192;
    } else if (name.equalsIgnoreCase("AES256")) {
        return 256;
    } else if (name.equalsIgnoreCase("PBKDF2")) {
        return PBKDF2_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("scrypt")) {
        return SCRYPT_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("DES")) {
        return DES_KEY_BITS;
    } else if (name.equalsIgnoreCase("DESX")) {
        return DESX_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("DESede") || name.equalsIgnoreCase("3DES_EDE")) {
        // 3 × 64 = 192, equal to DESEDE_KEY_BITS.
        return DES_KEY_BITS*3;
    } else if (name.startsWith("KDFTLS")) {
        return KDF_TLS_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("HMAC")) {
        return HMAC_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("XTS-AES")) {
        return XTS_AES_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("XTS-AES128")) {
        return 256;
    } else if (name.equalsIgnoreCase("XTS-AES256")) {
        return 512;
    } else {
        return 0;
    }
}

public static int defaultKeySize(final String name) {
    if (name.equalsIgnoreCase("RC4")) {
        return RC4_DEFAULT_KEY_BITS;
    } else if (name.equalsIgnoreCase("RC2")) {
        return RC2_DEFAULT_KEY_BITS;
    } else if (name.equalsIgnoreCase("RC5")) {
        return RC5_DEFAULT_KEY_BITS;
    } if (name.equalsIgnoreCase("AES")) {
        return AES_DEFAULT_KEY_BITS;
    } else if (name.equalsIgnoreCase("AES128")) {
        return 128;
    } else if (name.equalsIgnoreCase("AES192")) {
        return 192;
    } else if (name.equalsIgnoreCase("AES256")) {
        return 256;
    } else if (name.equalsIgnoreCase("PBKDF2")) {
        return PBKDF2_DEFAULT_KEY_BITS;
    } else if (name.equalsIgnoreCase("scrypt")) {
        return SCRYPT_DEFAULT_KEY_BITS;
    } else if (name.equalsIgnoreCase("DES")) {
        return DES_KEY_BITS;
    } else if (name.equalsIgnoreCase("DESX")) {
        // DESX defaults to its maximum of 192 bits, not its 120-bit minimum.
        return DESX_MAX_KEY_BITS;
    } else if (name.equalsIgnoreCase("DESede") || name.equalsIgnoreCase("3DES_EDE")) {
        // DESede defaults to the full 192-bit triple key, while minKeySize reports 64 for it.
        return DESEDE_KEY_BITS;
    } else if (name.equalsIgnoreCase("HMAC")) {
        return HMAC_DEFAULT_KEY_BITS;
    } else if (name.equalsIgnoreCase("XTS-AES")) {
        return XTS_AES_DEFAULT_KEY_BITS;
    } else if (name.equalsIgnoreCase("XTS-AES128")) {
        return 256;
    } else if (name.equalsIgnoreCase("XTS-AES256")) {
        return 512;
    } else {
        return 0;
    }
}
}
