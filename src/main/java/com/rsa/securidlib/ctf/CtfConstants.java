package com.rsa.securidlib.ctf;

/**
 * Layout of a version 3 CTF string once Base64-decoded. Elements 0 to 5 are plain (version,
 * password flag, device-bound flag, device hash, password hash, IV); 6 to 18 lie inside the
 * 176-byte encrypted block (serial, seed, algorithm, algorithm time step, mode, code length, PIN
 * type, interval, birth, death and CTF death dates, transaction limit, description); 19 is the
 * HMAC over everything before it.
 */
interface CtfConstants {
    /**
     * Elements 6 to 18 sum to 176, the encrypted block, and all 20 elements sum to 291 bytes.
     */
    int[] FIELD_LENGTHS = { 1, 1, 1, 32, 32, 16, 16, 16, 1, 1, 1, 1, 1, 1, 8, 8, 8, 2, 112, 32 };
}
