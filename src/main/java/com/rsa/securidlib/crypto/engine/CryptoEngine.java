package com.rsa.securidlib.crypto.engine;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's single crypto engine. It is initialised once per process with a
 * {@link DeviceKeyProvider}; it encrypts and decrypts with it, makes and wraps the database key
 * bound to the device identifiers, and derives the in-memory keys of secure buffers from a salt
 * and a random key that lives only as long as the process.
 */
public final class CryptoEngine {
    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static CryptoEngine instance;

    private DeviceKeyProvider provider;
    /** Key made by the last generateKey call, wrapped by wrapKey(null, ...). */
    private byte[] generatedKey;
    /** Random per-process key from which createKey derives buffer keys. */
    private final byte[] processKey = new byte[32];

    private CryptoEngine() {
        new SecureRandom().nextBytes(processKey);
    }

    public static synchronized CryptoEngine getInstance() {
        if (instance == null) {
            instance = new CryptoEngine();
        }
        return instance;
    }

    public synchronized boolean isInitialized() {
        return provider != null;
    }

    /**
     * A later call replaces the provider without complaint.
     */
    public synchronized void initialize(DeviceKeyProvider keyProvider) throws CryptoInitializationException {
        if (keyProvider == null) {
            throw new CryptoInitializationException();
        }
        this.provider = keyProvider;
    }

    private DeviceKeyProvider provider() throws EncryptFailException {
        // The field is read once, so the null check and the call see the same provider.
        DeviceKeyProvider p = provider;
        if (p == null) {
            // Before initialisation, encrypt and the device id lookups fail with
            // EncryptFailException.
            throw new EncryptFailException();
        }
        return p;
    }

    public byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException {
        return provider().encrypt(data, key);
    }

    public byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException {
        // Duplicated rather than using provider(), so decrypt reports DecryptFailException
        // instead.
        DeviceKeyProvider p = provider;
        if (p == null) {
            throw new DecryptFailException();
        }
        return p.decrypt(data, key);
    }

    /** Fills data with random bytes; before initialisation the platform's generator is used. */
    public void fillRandom(byte[] data) throws EncryptFailException {
        if (data == null) {
            throw new EncryptFailException();
        }
        DeviceKeyProvider p = provider;
        if (p != null) {
            p.fillRandom(data);
        } else {
            new SecureRandom().nextBytes(data);
        }
    }

    /** A 16-byte key derived from the salt and this process's random key (HMAC-SHA256). */
    public byte[] createKey(byte[] salt) throws EncryptFailException, InvalidParameterException {
        if (salt == null) {
            throw new InvalidParameterException();
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(processKey, "HmacSHA256"));
            byte[] full = mac.doFinal(salt);
            // The 32-byte HMAC is cut to its first 16 bytes, an AES-128 key.
            byte[] key = new byte[16];
            System.arraycopy(full, 0, key, 0, 16);
            return key;
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        }
    }

    /** Keys derived from the identifiers the device reports now. */
    public Vector getDeviceIds() throws DeviceIDInaccessibleException, EncryptFailException {
        return provider().getCurrentDeviceIds();
    }

    /** Keys derived from the identifiers recorded when the device was first bound. */
    public Vector getExtendedDeviceIds() throws DeviceIDInaccessibleException, EncryptFailException {
        return provider().getStoredDeviceIds();
    }

    /**
     * Makes a new random 16-byte key. With a buffer, the key is written into it; the key is kept for
     * a following wrapKey(null, ...).
     */
    public synchronized void generateKey(byte[] key) throws EncryptFailException, InvalidParameterException {
        // With a caller buffer, its length sets the key size; otherwise the key is 16 bytes.
        byte[] k = (key != null) ? key : new byte[16];
        fillRandom(k);
        // A copy is kept, so the caller may wipe its buffer and wrapKey(null, ...) still has the
        // key.
        generatedKey = k.clone();
    }

    /** Encrypts key (or the last generated key when null) under the key-encryption key. */
    public synchronized byte[] wrapKey(byte[] key, byte[] kek) throws EncryptFailException, InvalidParameterException {
        byte[] k = (key != null) ? key : generatedKey;
        if (k == null || kek == null) {
            throw new InvalidParameterException();
        }
        return encrypt(k, kek);
    }

    public byte[] unwrapKey(byte[] wrapped, byte[] kek) throws DecryptFailException, InvalidParameterException {
        // Checked here so a null argument gives InvalidParameterException rather than reaching the
        // provider.
        if (wrapped == null || kek == null) {
            throw new InvalidParameterException();
        }
        return decrypt(wrapped, kek);
    }
}
