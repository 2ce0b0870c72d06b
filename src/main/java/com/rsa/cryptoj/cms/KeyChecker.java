/*
 * Routes FIPS checks for a module to its state tracker, choosing the check from the operation ID
 * and the kind of argument. The module must be a MonitoredCryptoModule, or the cast throws
 * ClassCastException. Any ID not handled for that argument kind throws Error.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

public class KeyChecker {


    public static final int OPERATION_PARAMETERS = 0;

    public static final int OPERATION_KEY_GENERATION = 1;

    public static final int OPERATION_SIGNATURE = 2;

    /**
     * Means encryption for public keys, decryption for private keys and a key check for secret
     * keys.
     */
    public static final int OPERATION_CIPHER = 3;


    public static void applyParams(int operationID, CryptoModule module,
                                   AlgInputParams inputParams) {
        FipsStateTracker tracker = ((MonitoredCryptoModule) module)
                .getStateTracker();
        // Parameters accept only OPERATION_PARAMETERS (cofactor limit) and
        // OPERATION_KEY_GENERATION (RSA key generation settings).
        switch (operationID) {
            case OPERATION_PARAMETERS:
                tracker.checkMaxCofactor(inputParams);
                break;
            case OPERATION_KEY_GENERATION:
                tracker.checkKeyGenParams(inputParams);
                break;
            default:
                throw new Error("Unknown operationID.");
        }
    }


    public static void applyPrivateKey(int operationID, CryptoModule module,
                                       PrivateKey key) {
        FipsStateTracker tracker = ((MonitoredCryptoModule) module)
                .getStateTracker();
        // Signature checks the key size for signing; cipher checks it for decryption.
        switch (operationID) {
            case OPERATION_SIGNATURE:
                tracker.checkSignKey(key);
                break;

            case OPERATION_CIPHER:
                tracker.checkDecryptKey(key);
                break;

            default:
                throw new Error("Unknown operationID.");
        }
    }

    public static void applyPublicKey(int operationID, CryptoModule module,
                                      PublicKey key) {
        FipsStateTracker tracker = ((MonitoredCryptoModule) module)
                .getStateTracker();
        switch (operationID) {
            case OPERATION_CIPHER:
                tracker.checkEncryptKey(key);
                break;

            default:
                throw new Error("Unknown operationID.");
        }
    }


    public static void applySecretKey(int operationID, CryptoModule module,
                                      SecretKey key) {
        FipsStateTracker tracker = ((MonitoredCryptoModule) module)
                .getStateTracker();
        switch (operationID) {
            case OPERATION_CIPHER:
                tracker.checkCipherKey(key);
                break;

            default:
                throw new Error("Unknown operationID.");
        }
    }


    public static void applyString(int operationID, CryptoModule module,
                                   String string) {
        FipsStateTracker tracker = ((MonitoredCryptoModule) module)
                .getStateTracker();
        // Only signature is handled: the string is tested against the SHA1 rule.
        switch (operationID) {
            case OPERATION_SIGNATURE:
                tracker.checkSha1Disallowed(string);
                break;

            default:
                throw new Error("Unknown operationID. " + operationID);
        }
    }
}
