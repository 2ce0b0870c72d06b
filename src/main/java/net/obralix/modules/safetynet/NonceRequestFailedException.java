package net.obralix.modules.safetynet;

/**
 * The nonce request has failed.
 */
public class NonceRequestFailedException extends Exception {
}
