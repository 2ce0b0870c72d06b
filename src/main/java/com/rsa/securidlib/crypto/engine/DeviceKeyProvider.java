package com.rsa.securidlib.crypto.engine;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * The platform side of the {@link CryptoEngine}: symmetric encryption, randomness and the keys
 * derived from the device identifiers (IMEI, MAC, hardware serial, in that order; null where absent).
 */
public interface DeviceKeyProvider {
    /**
     * Each Vector follows the identifier order above, with null entries where the device lacks an
     * identifier.
     */
    Vector getStoredDeviceIds() throws DeviceIDInaccessibleException;

    Vector getCurrentDeviceIds() throws DeviceIDInaccessibleException;

    byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException;

    byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException;

    /**
     * Must fill the given array in place, since CryptoEngine copies that same array as a generated
     * key.
     */
    void fillRandom(byte[] data) throws EncryptFailException;
}
