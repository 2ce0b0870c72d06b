package net.obralix.modules.safetynet;

/**
 * The Google API client failed.
 */
public class GAPIClientFailedException extends Exception {
}
